/*
 * Base for the bridge's handlers; each is registered under its fixed name and called on the main
 * thread with the view and the parsed params.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

// 处理页面脚本的一类调用；返回非空时作为应答回到页面
public abstract class JsHandler {

    private final String name;

    protected JsHandler(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * A thrown exception is logged by the bridge and no answer is sent.
     */
    public abstract JSONObject handle(AdWebView view, JSONObject params) throws JSONException;
}
