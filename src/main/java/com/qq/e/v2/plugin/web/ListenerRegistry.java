/*
 * A process-wide map from integer ids to any object, used to hand listener lists to another
 * Activity whose Intent carries only the id.
 */
package com.qq.e.v2.plugin.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// 跨 Activity 传递监听器：登记后以 id 放入 Intent
public final class ListenerRegistry {

    private static final ListenerRegistry INSTANCE = new ListenerRegistry();

    private final Map<Integer, Object> entries = new ConcurrentHashMap<Integer, Object>();
    private final AtomicInteger lastId = new AtomicInteger();

    public static ListenerRegistry getInstance() {
        return INSTANCE;
    }

    public int register(Object listeners) {
        // Ids start at 1 and rise with each call, so registering the same object twice gives two
        // ids.
        int id = lastId.incrementAndGet();
        entries.put(id, listeners);
        return id;
    }

    public Object get(int id) {
        // Returns null for an id that was never registered.
        return entries.get(id);
    }
}
