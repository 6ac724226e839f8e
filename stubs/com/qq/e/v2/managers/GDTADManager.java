// Stands in for the host SDK that loads this plug-in: its manager, which the host initialises with
// the app's Context and app id before it creates the plug-in's views.
package com.qq.e.v2.managers;

import android.content.Context;

import com.qq.e.v2.managers.setting.SM;
import com.qq.e.v2.managers.status.DeviceStatus;
import com.qq.e.v2.util.GDTLogger;

public final class GDTADManager {

    // The plug-in API version that this host declares.
    public static final int SDK_API_VERSION = 2;

    private static final GDTADManager INSTANCE = new GDTADManager();

    private volatile Context appContext;
    private volatile SM sm;
    private volatile DeviceStatus deviceStatus;

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initWith(Context context, String appId) {
        GDTLogger.d("GDTADManager init, appId=" + appId);
        appContext = context.getApplicationContext();
        sm = new SM();
        deviceStatus = new DeviceStatus(appContext);
    }

    public Context getAppContext() {
        return appContext;
    }

    public SM getSM() {
        return sm;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }
}
