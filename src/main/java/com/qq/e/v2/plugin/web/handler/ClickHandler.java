/*
 * Handles a click from the page: it fires Clicked, reports the click URL when given, and for ads
 * carrying adinfo opens ADActivity in a new task, passing the ad and the view's listeners through
 * the Intent, then fires PopupDisplay.
 */
package com.qq.e.v2.plugin.web.handler;

import android.content.Context;
import android.content.Intent;

import com.qq.e.ads.ADActivity;
import com.qq.e.v2.plugin.util.ReportUtil;
import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.ListenerRegistry;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventListener;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClickHandler extends JsHandler {

    private static final ClickHandler INSTANCE = new ClickHandler();

    private ClickHandler() {
        super("click");
    }

    public static ClickHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.Clicked, params));
        // optString gives an empty string when clickurl is absent, and then no report is sent.
        String clickUrl = params.optString("clickurl");
        if (clickUrl.length() > 0) {
            ReportUtil.report(clickUrl, true);
        }
        if (params.has("adinfo")) { // 应用类广告：弹出下载页
            Context context = view.getContext();
            Intent intent = new Intent(context, ADActivity.class);
            intent.putExtra("clickurl", clickUrl);
            intent.putExtra("adinfo", params.getString("adinfo"));
            intent.putExtra("adthreadid", view.getHost().getAdThreadId());
            intent.putExtra("posid", view.getHost().getPosId());
            // The listeners are copied into a new list and registered, and only the registry id
            // goes into the Intent for ADActivity to look them up.
            intent.putExtra("adlistenerid", ListenerRegistry.getInstance()
                    .register(new ArrayList<ADLifeEventListener>(view.getLifeEventListeners())));
            // Needed because the view's Context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Fired right after startActivity returns, which only queues the launch.
            view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.PopupDisplay, null));
        }
        // Null means the bridge sends no answer to the page.
        return null;
    }
}
