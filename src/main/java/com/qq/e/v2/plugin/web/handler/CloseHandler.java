/*
 * Turns the page's close call into an ADClosed event for the view's listeners, with the params as
 * the event data.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloseHandler extends JsHandler {

    private static final CloseHandler INSTANCE = new CloseHandler();

    private CloseHandler() {
        super("close");
    }

    public static CloseHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.ADClosed, params));
        // Null means the bridge sends no callback to the page.
        return null;
    }
}
