/*
 * Each invoke is moved to the main thread, where the handler registered under that name gets the
 * view and the parsed params; a non-null answer goes back only when the page gave a callback id.
 * Outgoing calls are built as javascript: URLs and loaded into the view.
 */
package com.qq.e.v2.plugin.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.qq.e.v2.plugin.web.command.JsCommand;
import com.qq.e.v2.plugin.web.handler.JsHandler;
import com.qq.e.v2.util.GDTLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

// 页面脚本与插件之间的桥：页面调用 GDTJsBridge.invoke(name, params, callbackId)，
// 应答经 gdtBridgeCallback(callbackId, answer) 回到页面，命令经 gdtBridgeCommand(name, params) 送达页面
public final class JsBridge {

    static final String NAME = "GDTJsBridge";

    private final AdWebView webView;
    /**
     * Keyed by handler name, so a later handler with the same name replaces the earlier one;
     * concurrent because registration and lookup may run on different threads.
     */
    private final Map<String, JsHandler> handlers = new ConcurrentHashMap<String, JsHandler>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    JsBridge(AdWebView webView) {
        this.webView = webView;
    }

    void registerHandlers(List<JsHandler> list) {
        for (JsHandler handler : list) {
            handlers.put(handler.getName(), handler);
        }
    }

    @JavascriptInterface
    public void invoke(final String name, final String params, final String callbackId) {
        // JavascriptInterface methods run on a WebView background thread, while handlers touch
        // views and loadUrl belongs on the main thread, hence the post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JsHandler handler = handlers.get(name);
                if (handler == null) {
                    GDTLogger.d("NoJsHandlerFor:" + name);
                    return;
                }
                try {
                    // Null or empty params become an empty object; malformed JSON throws and is
                    // caught below.
                    JSONObject answer = handler.handle(webView,
                            params == null || params.length() == 0 ? new JSONObject() : new JSONObject(params));
                    if (answer != null && callbackId != null) {
                        // quote turns the id into an escaped JS string literal, e.g. cb1 becomes
                        // "cb1".
                        callScript("gdtBridgeCallback", JSONObject.quote(callbackId), answer);
                    }
                } catch (Exception e) {
                    // A failing handler is only logged, and the page then gets no callback.
                    GDTLogger.e("JsHandler " + name + " failed", e);
                }
            }
        });
    }

    /**
     * Call on the main thread, since loadUrl is a WebView method.
     */
    public void sendCommand(JsCommand command) {
        callScript("gdtBridgeCommand", JSONObject.quote(command.getName()), command.getParams());
    }

    private void callScript(String function, String first, JSONObject second) {
        // A JSONObject's text is a valid JS object literal, so e.g.
        // gdtBridgeCallback("cb1",{"ok":true}) runs in the page; a null params object prints as
        // null.
        webView.loadUrl("javascript:" + function + "(" + first + "," + second + ")");
    }
}
