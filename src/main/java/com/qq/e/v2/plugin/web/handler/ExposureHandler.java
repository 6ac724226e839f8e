/*
 * Marks the ad as seen: fires Exposured with the page's params, then reports the page-given url
 * when present.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.util.ReportUtil;
import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExposureHandler extends JsHandler {

    private static final ExposureHandler INSTANCE = new ExposureHandler();

    private ExposureHandler() {
        super("exposure");
    }

    public static ExposureHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.Exposured, params));
        // A missing url gives an empty string and no report; the event fires either way, before
        // the report thread starts.
        String url = params.optString("url");
        if (url.length() > 0) {
            ReportUtil.report(url, true);
        }
        return null;
    }
}
