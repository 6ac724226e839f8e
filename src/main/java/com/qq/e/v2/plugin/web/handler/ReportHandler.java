/*
 * Sends a background GET to a url the page names, following redirects.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.util.ReportUtil;
import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportHandler extends JsHandler {

    private static final ReportHandler INSTANCE = new ReportHandler();

    private ReportHandler() {
        super("report");
    }

    public static ReportHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // getString makes url required; a missing key throws JSONException, which the bridge logs.
        ReportUtil.report(params.getString("url"), true);
        return null;
    }
}
