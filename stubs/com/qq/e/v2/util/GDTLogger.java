// Stands in for the host SDK that loads this plug-in: its logger.
package com.qq.e.v2.util;

import android.util.Log;

public final class GDTLogger {

    private static final String TAG = "gdt_ad_mob";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
