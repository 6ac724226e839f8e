/*
 * Receives events from AdWebView.fireLifeEvent, synchronously on the firing thread.
 */
package com.qq.e.v2.plugin.web.event;

public interface ADLifeEventListener {

    void handleLifeEvent(ADLifeEvent event);
}
