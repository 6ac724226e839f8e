/*
 * Handles the page's closePopup call by firing PopupClosed for the view's listeners, the
 * counterpart of the PopupDisplay fired by ClickHandler.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class PopupHandler extends JsHandler {

    private static final PopupHandler INSTANCE = new PopupHandler();

    private PopupHandler() {
        super("closePopup");
    }

    public static PopupHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.PopupClosed, params));
        // Null means no answer reaches the page.
        return null;
    }
}
