/*
 * Treats a non-null PackageInfo, as DownloadLogger.getPackageInfo returns for an installed
 * package, as installed.
 */
package com.qq.e.v2.plugin.download.verify;

import android.content.pm.PackageInfo;

public final class ApkVerifier {

	public static boolean isInstalled(PackageInfo packageInfo) {
		return packageInfo != null;
	}
}
