/*
 * JsBridge.sendCommand passes the quoted name and the params to the page's gdtBridgeCommand
 * function.
 */
package com.qq.e.v2.plugin.web.command;

import org.json.JSONObject;

// 发给页面脚本的命令
public final class JsCommand {

    private final String name;
    private final JSONObject params;

    public JsCommand(String name, JSONObject params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public JSONObject getParams() {
        return params;
    }
}
