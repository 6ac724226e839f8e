/*
 * A WebView for one ad that owns a JsBridge and a list of life-event listeners. Page scripts call
 * the bridge, the bridge dispatches to JsHandlers, and handlers report lifecycle changes through
 * fireLifeEvent to the registered listeners. initialize must run before content loads so the
 * bridge is exposed to the page.
 */
package com.qq.e.v2.plugin.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventListener;
import com.qq.e.v2.plugin.web.handler.JsHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdWebView extends WebView {

    private final AdWebViewHost host;
    private final JsBridge bridge;
    /**
     * Copy-on-write so listeners can be added during fireLifeEvent and the list can be copied from
     * any thread.
     */
    private final List<ADLifeEventListener> lifeEventListeners = new CopyOnWriteArrayList<ADLifeEventListener>();

    public AdWebView(Context context, AdWebViewHost host) {
        super(context);
        this.host = host;
        // The bridge keeps this view to run its script callbacks through loadUrl.
        this.bridge = new JsBridge(this);
    }

    public void initialize() {
        setWebViewClient(new WebViewClient()); // 页面内的跳转留在本视图中
        // Page scripts see the bridge as the global GDTJsBridge object from the next page load on.
        addJavascriptInterface(bridge, JsBridge.NAME);
    }

    public void registerHandlers(List<JsHandler> handlers) {
        bridge.registerHandlers(handlers);
    }

    public void addLifeEventListener(ADLifeEventListener listener) {
        lifeEventListeners.add(listener);
    }

    /**
     * Returns the live list, not a copy; ClickHandler copies it before handing it on.
     */
    public List<ADLifeEventListener> getLifeEventListeners() {
        return lifeEventListeners;
    }

    /**
     * Listeners run synchronously on the caller's thread, in the order they were added.
     */
    public void fireLifeEvent(ADLifeEvent event) {
        for (ADLifeEventListener listener : lifeEventListeners) {
            listener.handleLifeEvent(event);
        }
    }

    public AdWebViewHost getHost() {
        return host;
    }

    public JsBridge getBridge() {
        return bridge;
    }
}
