/*
 * One lifecycle notification with its type and JSON data, which may be null, as for the
 * PopupDisplay that ClickHandler fires.
 */
package com.qq.e.v2.plugin.web.event;

import org.json.JSONObject;

public final class ADLifeEvent {

    private final ADLifeEventType type;
    private final JSONObject data;

    public ADLifeEvent(ADLifeEventType type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public ADLifeEventType getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }
}
