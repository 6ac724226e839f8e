/*
 * Reports the page's load result to the view's listeners as ADReady or ADLoadFail.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoadHandler extends JsHandler {

    private static final LoadHandler INSTANCE = new LoadHandler();

    private LoadHandler() {
        super("load");
    }

    public static LoadHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // optBoolean is false when success is missing, so a bare load call counts as a failure;
        // the string "true" counts as success.
        view.fireLifeEvent(new ADLifeEvent(params.optBoolean("success") ? ADLifeEventType.ADReady
                : ADLifeEventType.ADLoadFail, params));
        return null;
    }
}
