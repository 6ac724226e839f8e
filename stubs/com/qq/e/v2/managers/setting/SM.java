// Stands in for the host SDK that loads this plug-in: its settings. The server's settings start from
// settings.json beside this file; what the app's code sets is kept per placement.
package com.qq.e.v2.managers.setting;

import com.qq.e.v2.util.GDTLogger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class SM {

    private final JSONObject serverSettings = new JSONObject();
    private final Map<String, Map<String, Object>> devCodeSettings = new HashMap<String, Map<String, Object>>();

    public SM() {
        try {
            InputStream in = SM.class.getResourceAsStream("settings.json");
            updateSettings(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            in.close();
        } catch (Exception e) {
            GDTLogger.e("Fail to load the server's settings", e);
        }
    }

    // What the server sends replaces the settings of the same names.
    public synchronized void updateSettings(JSONObject settings) throws JSONException {
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            serverSettings.put(key, settings.get(key));
        }
    }

    public synchronized void setDEVCodeSetting(String key, Object value, String posId) {
        Map<String, Object> placement = devCodeSettings.get(posId);
        if (placement == null) {
            placement = new HashMap<String, Object>();
            devCodeSettings.put(posId, placement);
        }
        placement.put(key, value);
    }

    public synchronized Object getForPlacement(String key, String posId) {
        Map<String, Object> placement = devCodeSettings.get(posId);
        return placement != null && placement.containsKey(key) ? placement.get(key) : serverSettings.opt(key);
    }

    public int getIntegerForPlacement(String key, String posId) {
        return toInteger(getForPlacement(key, posId));
    }

    public synchronized int getInteger(String key) {
        return toInteger(serverSettings.opt(key));
    }

    public synchronized String getString(String key) {
        return serverSettings.optString(key, null);
    }

    private static int toInteger(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
}
