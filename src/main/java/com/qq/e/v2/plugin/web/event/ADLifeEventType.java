/*
 * Lifecycle stages; LifeEventHandler maps the page's type string to these by exact name.
 */
package com.qq.e.v2.plugin.web.event;

public enum ADLifeEventType {
    ADReady, ADLoadFail, PopupDisplay, PopupClosed, Exposured, ADClosed, Clicked
}
