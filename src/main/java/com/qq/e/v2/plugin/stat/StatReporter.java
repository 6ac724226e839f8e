/*
 * Reports quality statistics. Each report puts a StatEvent's field array and a count into a map,
 * and send turns that map into JSON, URL-encodes it as the data query parameter and hands the URL
 * to ReportUtil for a background GET. EventTracker shares send with its own setting key.
 */
package com.qq.e.v2.plugin.stat;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.util.ReportUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 质量统计：事件发往设置 statReportUrl 指向的地址，未设置则不发
public final class StatReporter {

    private static final StatReporter INSTANCE = new StatReporter();

    public static StatReporter getInstance() {
        return INSTANCE;
    }

    public void report(StatEvent event) {
        report(event, 1);
    }

    public void report(StatEvent event, int count) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("count", count);
        values.put("event", event.fields);
        send("statReportUrl", values);
    }

    static void send(String urlSetting, Map<String, Object> values) {
        String url = GDTADManager.getInstance().getSM().getString(urlSetting);
        if (url != null) {
            try {
                // E.g. values {count=1, event=[...]} become the setting's URL followed by ?data=
                // and the encoded JSON text.
                ReportUtil.report(url + "?data=" + URLEncoder.encode(new JSONObject(values).toString(), "UTF-8"),
                        true);
            } catch (UnsupportedEncodingException e) {
                // Every Java runtime must support UTF-8, so this branch cannot be reached.
                throw new AssertionError(e);
            }
        }
    }

    public static final class StatEvent {

        /**
         * Fields are positional: their order in the constructor is the order the receiver finds in
         * the array.
         */
        private final JSONArray fields = new JSONArray();

        public StatEvent(String domain, String name, String detail, int code, int costMillis, int flag,
                int bytes, int result) {
            fields.put(domain).put(name).put(detail).put(code).put(costMillis).put(flag).put(bytes).put(result);
        }
    }
}
