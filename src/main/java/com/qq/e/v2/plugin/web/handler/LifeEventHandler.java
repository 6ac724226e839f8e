/*
 * Lets the page fire any lifecycle event by name, with an optional data object.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class LifeEventHandler extends JsHandler {

    private static final LifeEventHandler INSTANCE = new LifeEventHandler();

    private LifeEventHandler() {
        super("lifeEvent");
    }

    public static LifeEventHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // valueOf needs the exact constant name, e.g. "Exposured"; an unknown name throws
        // IllegalArgumentException, which the bridge catches. Missing or non-object data becomes
        // null.
        view.fireLifeEvent(new ADLifeEvent(ADLifeEventType.valueOf(params.getString("type")),
                params.optJSONObject("data")));
        return null;
    }
}
