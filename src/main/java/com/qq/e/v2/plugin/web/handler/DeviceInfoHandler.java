/*
 * Answers deviceInfo with the device's did and connection value from the manager's DeviceStatus,
 * read afresh on each call.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.managers.status.DeviceStatus;
import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoHandler extends JsHandler {

    private static final DeviceInfoHandler INSTANCE = new DeviceInfoHandler();

    private DeviceInfoHandler() {
        super("deviceInfo");
    }

    public static DeviceInfoHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        DeviceStatus status = GDTADManager.getInstance().getDeviceStatus();
        // Keys are did and conn, where conn is what getConnValue returns for the current network
        // type; a null did leaves its key out of the answer.
        return new JSONObject().put("did", status.getDid()).put("conn", status.getNetworkType().getConnValue());
    }
}
