/*
 * Builds the notification for a finished install, on a channel that is registered on every create
 * call before the builder is made.
 */
package com.qq.e.v2.plugin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

// 安装完成的通知
public final class InstallNotifier extends Notification.Builder {

	private static final String CHANNEL_ID = "gdt_download";

	private InstallNotifier(Context context) {
		super(context, CHANNEL_ID);
	}

	/**
	 * Registering an existing channel id again does not add a second channel, so create can be
	 * called repeatedly. The channel-id constructor and NotificationChannel both need API 26 or
	 * later.
	 */
	public static InstallNotifier create(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						"Downloads", NotificationManager.IMPORTANCE_DEFAULT));
		InstallNotifier notifier = new InstallNotifier(context);
		notifier.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
		return notifier;
	}
}
