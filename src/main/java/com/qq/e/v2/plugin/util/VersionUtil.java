/*
 * Exposes GDTADManager.SDK_API_VERSION to plugin code.
 */
package com.qq.e.v2.plugin.util;

import com.qq.e.v2.managers.GDTADManager;

public final class VersionUtil {

    // 宿主 SDK 声明的插件接口版本
    public static int getSdkApiVersion() {
        return GDTADManager.SDK_API_VERSION;
    }
}
