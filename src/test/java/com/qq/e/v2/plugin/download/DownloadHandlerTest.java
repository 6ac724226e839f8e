/*
 * Follows a download call from the page all the way through. The download handler of the banner's
 * web view fetches the APK from a local TestServer into the download directory and starts the
 * installer on the file. The test polls until an activity has been started, then checks the
 * installer's data URI and the bytes of the file.
 */
package com.qq.e.v2.plugin.download;

import static com.qq.e.v2.plugin.TestServer.callBridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.TestServer;
import com.qq.e.v2.plugin.banner.BannerAdView;
import com.qq.e.v2.plugin.storage.FilePaths;
import com.qq.e.v2.plugin.web.AdWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

    @Test
    public void pageDownloadsTheAppAndHandsItToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GDTADManager.getInstance().initWith(app, "app1");
        byte[] apk = new byte[50000];
        // Seed 2 gives the same 50000 bytes on every run.
        new Random(2).nextBytes(apk);
        try (TestServer server = new TestServer(apk, true)) {
            AdWebView webView = (AdWebView) new BannerAdView(app, AdSize.BANNER, "app1", "pos1").getChildAt(0);
            callBridge(webView, "download", new JSONObject().put("url", server.url("/shop.apk"))
                    .put("packageName", "com.example.shop").put("appName", "Shop").toString(), null);
            // Polls with peek so the started Intent is still there to be taken on the next line.
            TestServer.eventually(() -> shadowOf(app).peekNextStartedActivity() != null);
            // The file is named after the package, com.example.shop.apk, in the download
            // directory.
            File file = new File(FilePaths.getDownloadDir(), "com.example.shop.apk");
            assertEquals(Uri.fromFile(file), shadowOf(app).getNextStartedActivity().getData());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        }
    }
}
