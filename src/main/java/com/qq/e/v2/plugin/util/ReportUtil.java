/*
 * Fires a one-shot HTTP GET at a report URL on a new thread and logs the response code or the
 * failure; callers never wait for it or see its result.
 */
package com.qq.e.v2.plugin.util;

import com.qq.e.v2.util.GDTLogger;

import java.net.HttpURLConnection;
import java.net.URL;

public final class ReportUtil {

    // 在后台线程 GET 上报地址
    public static void report(final String url, final boolean followRedirects) {
        // A fresh thread per call keeps the network off the calling thread, which for bridge
        // handlers is the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(followRedirects);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // getResponseCode sends the request and reads the status line; the response
                    // body is never read.
                    GDTLogger.d("Reported " + url + " : " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or a timeout, is only logged.
                    GDTLogger.e("FailToReport " + url, e);
                }
            }
        }).start();
    }
}
