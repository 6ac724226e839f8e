package com.qq.e.v2.plugin.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class TokenUtil {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    // 每个广告视图一个唯一标识
    public static String create(String appId, String posId, String did) {
        // Time plus a process-wide counter makes the seed differ between calls even within one
        // millisecond.
        String seed = appId + "|" + posId + "|" + did + "|" + System.currentTimeMillis() + "|"
                + SEQUENCE.incrementAndGet();
        // Name-based UUID (MD5, version 3) of the seed with dashes removed, giving 32 hex
        // characters.
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }
}
