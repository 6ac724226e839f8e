/*
 * Builds a task from the page's url, packageName, appName and traceurl, then on a new thread skips
 * the download when the APK already exists, otherwise runs ApkDownloader, logs the outcome, and on
 * SUCC passes the file to ApkInstallReceiver. The page gets no answer from this call.
 */
package com.qq.e.v2.plugin.web.handler;

import android.content.Context;

import com.qq.e.v2.plugin.download.ApkDownloader;
import com.qq.e.v2.plugin.download.ApkInstallReceiver;
import com.qq.e.v2.plugin.download.DownloadLogger;
import com.qq.e.v2.plugin.download.DownloadStatus;
import com.qq.e.v2.plugin.download.DownloadTaskInfo;
import com.qq.e.v2.plugin.storage.FilePaths;
import com.qq.e.v2.plugin.web.AdWebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

// 下载页面指定的应用，完成后交给安装
public final class DownloadHandler extends JsHandler {

    private static final DownloadHandler INSTANCE = new DownloadHandler();

    private DownloadHandler() {
        super("download");
    }

    public static DownloadHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject handle(AdWebView view, JSONObject params) throws JSONException {
        final Context context = view.getContext();
        // url and packageName are required and throw before any thread starts; optString turns a
        // missing appName or traceurl into an empty string.
        final DownloadTaskInfo task = new DownloadTaskInfo(params.getString("url"),
                params.getString("packageName"), params.optString("appName"), params.optString("traceurl"), null);
        // A plain thread keeps the download off the main thread on which the bridge runs handlers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = FilePaths.getDownloadDir();
                File apk = FilePaths.getApkFile(dir, task);
                // E.g. com.a.b.apk already in the download directory gives SUCC with no network
                // call and goes straight to install.
                DownloadStatus status = apk.exists() ? DownloadStatus.SUCC : new ApkDownloader(task, dir).download();
                DownloadLogger.log("Download " + task + ": " + status);
                if (status == DownloadStatus.SUCC) {
                    // Uses the view's Context, captured before the thread started.
                    ApkInstallReceiver.getInstance().installApk(context, apk, task);
                }
            }
        }).start();
        return null;
    }
}
