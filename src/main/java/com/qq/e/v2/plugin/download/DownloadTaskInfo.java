/*
 * Describes one APK download the page asked for: source URL, package, display name, trace URL and
 * optional icon, plus a notification id unique within the process. FilePaths names the finished
 * and partial files from the package name and the task id.
 */
package com.qq.e.v2.plugin.download;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadTaskInfo {

	/**
	 * Shared counter; each new task takes the next value, so the first task created gets 1.
	 */
	private static final AtomicInteger lastNotificationId = new AtomicInteger();

	private final String url;
	private final String packageName;
	private final String appName;
	private final String traceUrl;
	private final Bitmap icon;
	private final int notificationId = lastNotificationId.incrementAndGet();

	public DownloadTaskInfo(String url, String packageName, String appName,
			String traceUrl, Bitmap icon) {
		this.url = url;
		this.packageName = packageName;
		this.appName = appName;
		this.traceUrl = traceUrl;
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public String getPackageName() {
		return packageName;
	}

	// 同一地址的任务 id 相同，重试时可续传上次留下的分片
	public String getTaskId() {
		// Hex form of the URL's String hash, e.g. a hash of 255 gives "ff"; a negative hash comes
		// out as eight hex digits.
		return Integer.toHexString(url.hashCode());
	}

	public String getTraceUrl() {
		return traceUrl;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	public String toString() {
		return "DownloadTaskInfo[url=" + url + ", packageName=" + packageName
				+ ", appName=" + appName + ", taskId=" + getTaskId() + "]";
	}
}
