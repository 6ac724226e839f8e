// Stands in for the host SDK that loads this plug-in: its string helper.
package com.qq.e.v2.util;

public final class StringUtil {

    public static int parseInteger(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
