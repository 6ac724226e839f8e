/*
 * Tests both halves of ApkInstallReceiver. installApk starts the system installer for a downloaded
 * file and tracks event 4. The added package then brings a notification whose tap intent targets
 * that package, and tracks event 5. Each test points the eventTrackUrl setting at its own local
 * TestServer, so tracked events are read back from that server's requests. Packages are installed
 * through the shadow PackageManager together with a launcher activity. The second test shows that
 * the notification appears even without an ACTION_PACKAGE_ADDED broadcast, and that a missing file
 * is refused.
 */
package com.qq.e.v2.plugin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.TestServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer tracker;

    @Before
    public void setUp() throws Exception {
        GDTADManager.getInstance().initWith(app, "app1");
        tracker = new TestServer(new byte[0], false);
        // updateSettings replaces the setting of the same name, so tracking goes to this server
        // for the whole test.
        GDTADManager.getInstance().getSM().updateSettings(new JSONObject().put("eventTrackUrl", tracker.url("/track")));
    }

    @After
    public void tearDown() {
        // Each test has its own server, so it is closed after every test.
        tracker.close();
    }

    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        // A MAIN/LAUNCHER activity is registered as well, so the package resolves a launch entry
        // as an installed app would.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    private Notification awaitNotification(String packageName) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until at least one notification has been posted, then checks the first one.
        TestServer.eventually(() -> shadowOf(manager).size() > 0);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's tap intent must target the installed package.
        assertEquals(packageName, shadowOf(notification.contentIntent).getSavedIntent().getPackage());
        return notification;
    }

    private JSONObject trackedEvent(int event) throws Exception {
        // Waits for a track request whose data starts with the URL-encoded text {"event": followed
        // by the number. For event 4 that is %7B%22event%22%3A4.
        String request = tracker.await("/track?data=" + "%7B%22event%22%3A" + event);
        // Decodes everything after the first = back into the event's JSON.
        return new JSONObject(URLDecoder.decode(request.substring(request.indexOf('=') + 1), "UTF-8"));
    }

    @Test
    public void installStartsTheInstallerAndNotifiesWhenThePackageIsAdded() throws Exception {
        // The fourth argument is the trace URL that both tracked events must carry.
        DownloadTaskInfo task = new DownloadTaskInfo("http://d.example/game.apk", "com.example.game", "Game",
                "http://t.example/trace", null);
        File apk = folder.newFile("game.apk");
        // installApk returns true when the file exists and the installer is started.
        assertTrue(ApkInstallReceiver.getInstance().installApk(app, apk, task));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The flag set is exactly FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
        // is started from an application Context and not from an Activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
        // Event 4 is tracked when the installer starts, and it carries the task's trace URL.
        assertEquals("http://t.example/trace", trackedEvent(4).getString("traceurl"));

        installPackage("com.example.game");
        // The broadcast is delivered by hand, as the system would deliver it after an install.
        ApkInstallReceiver.getInstance().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals("Game", awaitNotification("com.example.game").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://t.example/trace", trackedEvent(5).getString("traceurl"));
        // The trace URL is also stored as UTF-8 text in gdt_trace_url in the app's files
        // directory.
        assertEquals("http://t.example/trace", new String(Files.readAllBytes(new File(app.getFilesDir(), "gdt_trace_url").toPath()), "UTF-8"));
    }

    @Test
    public void installCheckFindsThePackageWithoutABroadcastAndAMissingApkIsRefused() throws Exception {
        DownloadTaskInfo task = new DownloadTaskInfo("http://d.example/tool.apk", "com.example.tool", "Tool", "", null);
        // A file that was never created is refused, and no installer is started.
        assertFalse(ApkInstallReceiver.getInstance().installApk(app, new File(folder.getRoot(), "none.apk"), task));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ApkInstallReceiver.getInstance().installApk(app, folder.newFile("tool.apk"), task));
        // The package is installed without any ACTION_PACKAGE_ADDED being delivered, yet the
        // notification still comes, so the receiver finds the package by checking for it itself.
        installPackage("com.example.tool");
        awaitNotification("com.example.tool");
    }
}
