/*
 * Answers the page's setting call with the value that getSM().getForPlacement gives for the key
 * and the view's position id.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingHandler extends JsHandler {

    private static final SettingHandler INSTANCE = new SettingHandler();

    private SettingHandler() {
        super("setting");
    }

    public static SettingHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        String key = params.getString("key");
        // E.g. key k gives {key: k, value: v}; when the lookup returns null the value key is left
        // out.
        return new JSONObject().put("key", key).put("value",
                GDTADManager.getInstance().getSM().getForPlacement(key, view.getHost().getPosId()));
    }
}
