/*
 * Reloads the ad page when the page asks for it.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReloadHandler extends JsHandler {

    private static final ReloadHandler INSTANCE = new ReloadHandler();

    private ReloadHandler() {
        super("reload");
    }

    public static ReloadHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // Runs on the main thread, where WebView calls belong, since the bridge posts handlers
        // there.
        view.reload();
        return null;
    }
}
