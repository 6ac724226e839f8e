/*
 * Drives a BannerAdView through its bridge the way the banner page's script would, and checks what
 * the view loads, shows and reports. Each test builds a fresh Activity and initialises the
 * GDTADManager singleton before it creates the banner. The listener set in setUp records every
 * AdListener callback by name, so the order of the callbacks can be asserted. callBridge hands a
 * handler name and its JSON params to the web view. Report requests go to a local TestServer, and
 * the test waits for them there with await.
 */
package com.qq.e.v2.plugin.banner;

import static com.qq.e.v2.plugin.TestServer.callBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.TestServer;
import com.qq.e.v2.plugin.web.AdWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    /**
     * Filled by the listener set in setUp. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();
    private BannerAdView banner;
    private AdWebView webView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GDTADManager.getInstance().initWith(activity, "app1");
        banner = new BannerAdView(activity, AdSize.BANNER, "app1", "pos1");
        activity.setContentView(banner);
        // The banner's first child is taken to be its AdWebView, and setup fails on the cast if it
        // is not.
        webView = (AdWebView) banner.getChildAt(0);
        banner.setAdListener(new AdListener() {
            public void onAdReceiv() { calls.add("onAdReceiv"); }
            public void onNoAd() { calls.add("onNoAd"); }
            public void onAdExposure() { calls.add("onAdExposure"); }
            public void onBannerClosed() { calls.add("onBannerClosed"); }
            public void onAdClicked() { calls.add("onAdClicked"); }
        });
    }

    @Test
    public void pageDrivesTheBannerFromFetchToClose() throws Exception {
        AdRequest request = new AdRequest();
        request.setRefresh(30);
        request.setShowCloseBtn(true);
        banner.fetchAd(request);
        String url = shadowOf(webView).getLastLoadedUrl();
        // rf and showCloseBtn come from the request, so 30 and true become rf=30 and
        // showCloseBtn=1. random and conn change from run to run, so the pattern accepts any
        // digits for random and one digit for conn.
        assertTrue(url, url.matches("https://static.example/mob/sdk/v2/android01/banner.html"
                + "#rf=30&posId=pos1&rollAnimation=0&downConfirmSetting=0&random=\\d+&conn=\\d&showCloseBtn=1"));

        // try-with-resources closes the server even when an assertion inside the block fails.
        try (TestServer server = new TestServer(new byte[0], false)) {
            // A successful load must leave the web view VISIBLE and fire onAdReceiv.
            callBridge(webView, "load", "{\"success\":true}", null);
            assertEquals(View.VISIBLE, webView.getVisibility());
            // The exposure report goes to the URL that the page passes, and the next line waits
            // for that request to reach the server.
            callBridge(webView, "exposure", "{\"url\":\"" + server.url("/exposure") + "\"}", null);
            server.await("/exposure");
            callBridge(webView, "click", "{}", null);
            // The close params carry the report host and the ad fields. Only the s field is
            // checked below, inside the actiondata of the report.
            callBridge(webView, "close", "{\"host\":\"" + server.url("/close") + "\",\"aid\":\"7\",\"posid\":\"pos1\","
                    + "\"actiontype\":\"2\",\"traceId\":\"t1\",\"s\":\"a%3Db\"}", null);
            // Closing removes the web view from the banner before the report is checked.
            assertEquals(0, banner.getChildCount());
            String closeReport = server.await("/close?aid=7&posid=pos1&actiondata=");
            // The expected text is the URL-encoded form of the s field as it appears in the
            // actiondata JSON.
            assertTrue(closeReport, closeReport.contains("%22s%22%3A%22a%3Db%22"));
        }
        // Checked outside the server block: four callbacks, one for each bridge call, in the order
        // the calls were made.
        assertEquals(Arrays.asList("onAdReceiv", "onAdExposure", "onAdClicked", "onBannerClosed"), calls);

        // A second close, sent after the view was removed, still reaches the listener and adds a
        // fifth onBannerClosed.
        callBridge(webView, "close", "{}", null);
        assertEquals("onBannerClosed", calls.get(calls.size() - 1));
        assertEquals(5, calls.size());
        // Fetching again after a close puts the same web view back as the first child, and it
        // loads a page URL again rather than a reload command.
        banner.fetchAd(request);
        assertEquals(webView, banner.getChildAt(0));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://static.example/"));
    }

    @Test
    public void secondFetchReloadsThePageAndDestroyBlanksIt() {
        // When two fetches come in a row, the second reaches the loaded page as a reload command
        // and not as a new URL load.
        banner.fetchAd(new AdRequest());
        banner.fetchAd(new AdRequest());
        assertEquals("javascript:gdtBridgeCommand(\"reload\",null)", shadowOf(webView).getLastLoadedUrl());
        banner.destroy();
        // destroy hands the web view HTML data through loadData, and that data contains this freed
        // marker.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("thisViewhasbeenFreed"));
    }

    @Test
    public void failedLoadHidesTheBanner() {
        banner.fetchAd(new AdRequest());
        callBridge(webView, "load", "{\"success\":true}", null);
        // A failed load after a successful one hides the view with GONE and adds onNoAd after
        // onAdReceiv.
        callBridge(webView, "load", "{\"success\":false}", null);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(Arrays.asList("onAdReceiv", "onNoAd"), calls);
    }
}
