/*
 * Sends download messages to GDTLogger and looks up installed packages through the PackageManager.
 * The static log methods need no instance, while getPackageInfo and onPackageInstalled are reached
 * through InstanceHolder.INSTANCE.
 */
package com.qq.e.v2.plugin.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qq.e.v2.util.GDTLogger;

public final class DownloadLogger {

	/**
	 * The holder idiom means INSTANCE is created when this nested class is first used, not when
	 * DownloadLogger loads.
	 */
	public static final class InstanceHolder {
		public static final DownloadLogger INSTANCE = new DownloadLogger();
	}

	public static void log(String msg) {
		GDTLogger.d(msg);
	}

	public static void log(String msg, Throwable t) {
		GDTLogger.e(msg, t);
	}

	// 已安装时返回其 PackageInfo，否则返回 null
	public PackageInfo getPackageInfo(Context context, String packageName,
			Integer flags) {
		try {
			// A null flags value is passed as 0, so no optional PackageInfo fields are requested.
			return context.getPackageManager().getPackageInfo(packageName,
					flags == null ? 0 : flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public void onPackageInstalled(String packageName) {
		log("PackageInstalled:" + packageName);
	}
}
