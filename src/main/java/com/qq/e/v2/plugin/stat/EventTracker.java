/*
 * Sends behaviour events through StatReporter.send under the eventTrackUrl setting.
 */
package com.qq.e.v2.plugin.stat;

import java.util.HashMap;
import java.util.Map;

// 行为跟踪：事件发往设置 eventTrackUrl 指向的地址，未设置则不发
public final class EventTracker {

    public static void track(int eventId, Map<String, Object> payload) {
        // Copied so the caller's map is left unchanged; an "event" key in the payload is
        // overwritten by the id.
        Map<String, Object> values = new HashMap<String, Object>(payload);
        values.put("event", eventId);
        StatReporter.send("eventTrackUrl", values);
    }
}
