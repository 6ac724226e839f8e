/*
 * Checks the popup that a click on an app ad opens. It covers the Intent that starts ADActivity,
 * the URL that the popup page loads, how that page closes the popup, and the apkInfo query the
 * popup answers. The first test follows one click all the way: callBridge on the banner's web
 * view, the Intent taken from the shadow Application, and then a real ADActivity built from that
 * Intent, whose content view holds the BannerPopView. Life events are recorded from the banner's
 * web view. Clicked and PopupDisplay arrive when the click happens, and PopupClosed comes only
 * after the activity has been stopped.
 */
package com.qq.e.v2.plugin.banner;

import static com.qq.e.v2.plugin.TestServer.callBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.view.Window;

import com.qq.e.ads.ADActivity;
import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.download.DownloadTaskInfo;
import com.qq.e.v2.plugin.storage.FilePaths;
import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.ListenerRegistry;
import com.qq.e.v2.plugin.web.event.ADLifeEventListener;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerPopupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GDTADManager.getInstance().initWith(app, "app1");
    }

    @Test
    public void clickOnAnAppAdOpensThePopupUntilItsPageClosesIt() throws Exception {
        BannerAdView banner = new BannerAdView(app, AdSize.BANNER, "app1", "pos1");
        AdWebView webView = (AdWebView) banner.getChildAt(0);
        List<ADLifeEventType> events = new ArrayList<>();
        // Keeps only the type of each event, in the order they arrive.
        ADLifeEventListener recorder = event -> events.add(event.getType());
        webView.addLifeEventListener(recorder);
        String adinfo = "{\"pkg\":\"com.example.game\"}";
        // adinfo is passed as a JSON string inside the params, not as a nested object, and the
        // popup URL below carries it URL-encoded.
        callBridge(webView, "click", new JSONObject().put("adinfo", adinfo).put("clickurl", "https://c.example/?a=1").toString(), null);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ADActivity.class.getName(), intent.getComponent().getClassName());
        // The popup reaches its banner through these extras: the banner's thread id, and an id
        // that is looked up in ListenerRegistry.
        assertEquals(banner.getAdThreadId(), intent.getStringExtra("adthreadid"));
        // The registry entry holds the banner itself first and then the recorder added above.
        assertEquals(Arrays.asList(banner, recorder),
                ListenerRegistry.getInstance().get(intent.getIntExtra("adlistenerid", -1)));
        assertEquals(Arrays.asList(ADLifeEventType.Clicked, ADLifeEventType.PopupDisplay), events);

        ActivityController<ADActivity> controller = Robolectric.buildActivity(ADActivity.class, intent).setup();
        ADActivity activity = controller.get();
        // The popup window has no title bar and is locked to portrait.
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        BannerPopView popView = (BannerPopView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(GDTADManager.getInstance().getSM().getString("bannerApkPopPageUrl")
                        + "#adinfo=" + URLEncoder.encode(adinfo, "UTF8")
                        + "&clickurl=" + URLEncoder.encode("https://c.example/?a=1", "UTF8") + "&posid=pos1",
                shadowOf(popView.getWebView()).getLastLoadedUrl());

        // When the page calls closePopup, the activity is finishing straight away.
        callBridge(popView.getWebView(), "closePopup", "{}", null);
        assertTrue(activity.isFinishing());
        // PopupClosed is checked only after pause and stop have run, and it is the third event,
        // after Clicked and PopupDisplay.
        controller.pause().stop();
        assertEquals(ADLifeEventType.PopupClosed, events.get(2));
    }

    @Test
    public void apkInfoTellsInstalledAndDownloaded() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Registering the package with the shadow PackageManager is what makes it count as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Creates an empty file at this package's APK path in the download directory. The task
        // sets only the package name, because that is all the path needs here.
        FilePaths.getApkFile(FilePaths.getDownloadDir(),
                new DownloadTaskInfo(null, "com.example.installed", null, null, null)).createNewFile();
        // Built directly from a placement id and a thread id, with no Activity around it.
        BannerPopView popView = new BannerPopView(app, "pos1", "thread1");

        // The last argument is the callback id. The answer repeats packageName and adds the
        // installed and downloaded flags.
        callBridge(popView.getWebView(), "apkInfo", "{\"packageName\":\"com.example.installed\"}", "1");
        assertEquals("javascript:gdtBridgeCallback(\"1\",{\"packageName\":\"com.example.installed\","
                + "\"installed\":true,\"downloaded\":true})", shadowOf(popView.getWebView()).getLastLoadedUrl());
        // A package that is neither installed nor on disk gives false for both flags.
        callBridge(popView.getWebView(), "apkInfo", "{\"packageName\":\"com.example.missing\"}", "2");
        assertEquals("javascript:gdtBridgeCallback(\"2\",{\"packageName\":\"com.example.missing\","
                + "\"installed\":false,\"downloaded\":false})", shadowOf(popView.getWebView()).getLastLoadedUrl());
    }
}
