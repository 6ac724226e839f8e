/*
 * Answers the page's apkInfo call with the package name and two flags: installed from a
 * PackageManager lookup, downloaded from whether the finished APK file exists in the download
 * directory.
 */
package com.qq.e.v2.plugin.web.handler;

import com.qq.e.v2.plugin.download.DownloadLogger;
import com.qq.e.v2.plugin.download.DownloadTaskInfo;
import com.qq.e.v2.plugin.download.verify.ApkVerifier;
import com.qq.e.v2.plugin.storage.FilePaths;
import com.qq.e.v2.plugin.web.AdWebView;

import org.json.JSONException;
import org.json.JSONObject;

// 应答页面：应用是否已安装，安装包是否已下载
public final class ApkInfoHandler extends JsHandler {

    private static final ApkInfoHandler INSTANCE = new ApkInfoHandler();

    private ApkInfoHandler() {
        super("apkInfo");
    }

    public static ApkInfoHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        // A missing packageName throws JSONException, so the bridge logs it and sends no answer.
        String packageName = params.getString("packageName");
        // Only the package name is needed to name the APK file, so the other fields stay null.
        DownloadTaskInfo task = new DownloadTaskInfo(null, packageName, null, null, null);
        // E.g. params {packageName: com.a.b} with the app absent and com.a.b.apk on disk give
        // {packageName: com.a.b, installed: false, downloaded: true}.
        return new JSONObject().put("packageName", packageName)
                .put("installed", ApkVerifier.isInstalled(DownloadLogger.InstanceHolder.INSTANCE
                        .getPackageInfo(view.getContext(), packageName, null)))
                .put("downloaded", FilePaths.getApkFile(FilePaths.getDownloadDir(), task).exists());
    }
}
