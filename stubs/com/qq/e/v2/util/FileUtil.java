// Stands in for the host SDK that loads this plug-in: its file helper.
package com.qq.e.v2.util;

import java.io.File;

public final class FileUtil {

    public static boolean renameTo(File from, File to) {
        return from.renameTo(to);
    }
}
