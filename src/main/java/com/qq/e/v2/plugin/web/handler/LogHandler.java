/*
 * Passes the page's msg to GDTLogger.d with an H5Log: prefix, so script output appears beside
 * plugin messages.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.util.GDTLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogHandler extends JsHandler {

    private static final LogHandler INSTANCE = new LogHandler();

    private LogHandler() {
        super("log");
    }

    public static LogHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // A missing msg becomes an empty string, not the text null.
        GDTLogger.d("H5Log:" + params.optString("msg"));
        return null;
    }
}
