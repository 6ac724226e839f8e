/*
 * Tracks APKs handed to the system installer and posts a notification once each package shows up
 * as installed. installApk records the task under its package name, registers this singleton for
 * package-added broadcasts and schedules a polling check. The broadcast in onReceive and the poll
 * in InstallCheckTask race for the same pendingTasks entry, and whichever removes it first calls
 * notifyInstalled, so each install is reported once. addPendingTask relies on the broadcast path
 * alone.
 */
package com.qq.e.v2.plugin.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qq.e.v2.plugin.download.verify.ApkVerifier;
import com.qq.e.v2.plugin.stat.EventTracker;
import com.qq.e.v2.plugin.storage.FilePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ApkInstallReceiver extends BroadcastReceiver {

	/**
	 * Maps package name to task. The broadcast thread and the polling thread share it, and each
	 * claims an entry only through remove().
	 */
	private final Map<String, DownloadTaskInfo> pendingTasks;
	private Context appContext;
	/**
	 * Guarded by the synchronized registerReceiver, so the receiver is registered at most once.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Created lazily on the first schedule; its daemon thread does not keep the process alive.
	 */
	private volatile ScheduledExecutorService scheduler;

	static final class InstanceHolder {
		static ApkInstallReceiver INSTANCE = new ApkInstallReceiver();
	}

	/**
	 * Returns null when the file does not exist, which makes installApk return false without
	 * recording anything.
	 */
	public static Intent createInstallIntent(File apkFile) {
		Intent result = null;
		if (apkFile.exists()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			result = intent;
		}
		return result;
	}

	public static ApkInstallReceiver getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private synchronized void registerReceiver(Context context) {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			context.registerReceiver(this, filter);
			receiverRegistered = true;
		}
	}

	private ApkInstallReceiver() {
		pendingTasks = new ConcurrentHashMap<String, DownloadTaskInfo>();
	}

	private synchronized void scheduleInstallCheck(String packageName,
			long delay) {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
		}
		InstallCheckTask task = new InstallCheckTask(packageName, delay);
		scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * For a non-null task, the trace URL and event 5 are always recorded. The notification, with a
	 * launch action when the package has one, and the onPackageInstalled callback happen only when
	 * the task has a positive notification id. Posting under a fixed tag with that id replaces any
	 * earlier notification with the same tag and id.
	 */
	private static void notifyInstalled(DownloadTaskInfo task, Context context) {
		if (task != null) {
			FilePaths.recordTraceUrl(task.getTraceUrl());
			String traceUrl = task.getTraceUrl();
			Map<String, Object> payload = new HashMap<String, Object>();
			payload.put("traceurl", traceUrl);
			EventTracker.track(5, payload);
			int notifyID = task.getNotificationId();
			if (notifyID > 0) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				PackageManager pm = context.getPackageManager();
				InstallNotifier notification = InstallNotifier
						.create(context);
				Intent openIntent = pm.getLaunchIntentForPackage(task.getPackageName());
				if (openIntent != null) { // 没有启动入口的应用不设点击动作
					notification.setContentIntent(PendingIntent.getActivity(
							context, task.getNotificationId(), openIntent, 0));
				}
				if (task.getIcon() != null) {
					notification.setLargeIcon(task.getIcon());
				}
				notification.setContentText("点击启动").setContentTitle(task.getAppName())
						.setOngoing(false);
				notificationManager.notify("GDT_DOWNLOAD_NOTIFI_TAG", notifyID, notification.build());
				DownloadLogger.InstanceHolder.INSTANCE.onPackageInstalled(task.getPackageName());
			}
		}
	}
	
	public final void addPendingTask(DownloadTaskInfo task,
			Context context) {
		pendingTasks.put(task.getPackageName(), task);
		registerReceiver(context);
	}

	/**
	 * Sets appContext for the polling task before scheduling it. The task is stored and the
	 * receiver registered before the installer activity starts, so the entry exists when the
	 * install completes.
	 */
	public final boolean installApk(Context context, File apkFile,
			DownloadTaskInfo task) {
		appContext = context.getApplicationContext();
		boolean result = false;
		Intent intent = createInstallIntent(apkFile);
		if (intent != null) {
			FilePaths.recordTraceUrl(task.getTraceUrl());
			String traceUrl = task.getTraceUrl();
			Map<String, Object> payload = new HashMap<String, Object>();
			payload.put("traceurl", traceUrl);
			EventTracker.track(4, payload);
			pendingTasks.put(task.getPackageName(), task);
			registerReceiver(context.getApplicationContext());
			scheduleInstallCheck(task.getPackageName(), 2000);
			context.startActivity(intent);
			result = true;
		}
		return result;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// getDataString gives package: followed by the name, and the first 8 characters are that
		// scheme prefix.
		String packageName = intent.getDataString();
		if (packageName != null && packageName.startsWith("package:")) {
			packageName = packageName.substring(8);
		}
		// containsKey and remove are separate steps, so remove can return null if the poller
		// claimed the entry in between; notifyInstalled then does nothing.
		if (pendingTasks.containsKey(packageName)) {
			DownloadTaskInfo task = pendingTasks.remove(packageName);
			notifyInstalled(task, context);
		}
	}

	/**
	 * Polls the installed state with doubling delays. The first check runs after 2000 ms and each
	 * miss schedules the next at twice the delay, giving checks at 2000, 4000, 8000, 16000, 32000,
	 * 64000 and 128000 ms. After the 128000 ms check misses, the delay exceeds 64000 and polling
	 * stops. Polling also ends once the entry is gone.
	 */
	final class InstallCheckTask implements Runnable {

		private final String packageName;
		private final long delay;

		public InstallCheckTask(String packageName, long delay) {
			this.packageName = packageName;
			this.delay = delay;
		}

		@Override
		public final void run() {
			if (pendingTasks != null) {
				DownloadTaskInfo task = pendingTasks
						.get(packageName);
				if (task != null) {
					if (ApkVerifier.isInstalled(DownloadLogger.InstanceHolder.INSTANCE.getPackageInfo(
							appContext, packageName, null))) {
						if (pendingTasks.remove(packageName) != null) { // 广播可能已先取走
							notifyInstalled(task, appContext);
						}
					} else {
						long nextDelay = delay > 64000 ? -1 : delay;
						if (nextDelay > 0) {
							scheduleInstallCheck(packageName, nextDelay << 1);
						}
					}
				}
			}
		}

	}
	
}
