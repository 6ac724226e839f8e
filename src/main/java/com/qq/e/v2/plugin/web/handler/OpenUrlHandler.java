/*
 * Opens the page-given url outside the WebView with an ACTION_VIEW intent, letting the system
 * choose the app.
 */
package com.qq.e.v2.plugin.web.handler;

import android.content.Intent;
import android.net.Uri;

import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenUrlHandler extends JsHandler {

    private static final OpenUrlHandler INSTANCE = new OpenUrlHandler();

    private OpenUrlHandler() {
        super("openUrl");
    }

    public static OpenUrlHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("url")));
        // Needed because the view's Context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app handles the URL; the bridge catches and
        // logs it.
        view.getContext().startActivity(intent);
        return null;
    }
}
