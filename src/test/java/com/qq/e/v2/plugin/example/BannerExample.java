/*
 * Prints each AdListener callback and each page call, so the order of events in the banner's life
 * can be followed in the output, and asserts nothing. It goes through the same steps a host would:
 * initialise the manager, place the banner, set the listener, fetch, and then act as the page
 * through load, exposure, click and close.
 */
package com.qq.e.v2.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.banner.BannerAdView;
import com.qq.e.v2.plugin.web.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, under Robolectric: initialise the host, put a banner in an Activity, fetch its ad,
 * then call the bridge as the banner page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is initialised with the Activity before the banner is constructed.
        GDTADManager.getInstance().initWith(activity, "demo-app");
        BannerAdView banner = new BannerAdView(activity, AdSize.BANNER, "demo-app", "demo-banner");
        activity.setContentView(banner);
        banner.setAdListener(new AdListener() {
            public void onAdReceiv() { System.out.println("AdListener.onAdReceiv"); }
            public void onNoAd() { System.out.println("AdListener.onNoAd"); }
            public void onAdExposure() { System.out.println("AdListener.onAdExposure"); }
            public void onBannerClosed() { System.out.println("AdListener.onBannerClosed"); }
            public void onAdClicked() { System.out.println("AdListener.onAdClicked"); }
        });
        AdRequest request = new AdRequest();
        request.setRefresh(30);
        request.setShowCloseBtn(true);
        banner.fetchAd(request);
        // The web view is read after fetchAd, so the printed URL is the page that the fetch
        // loaded.
        AdWebView webView = (AdWebView) banner.getChildAt(0);
        System.out.println("Banner page loaded: " + shadowOf(webView).getLastLoadedUrl());

        page(webView, "load", "{\"success\":true}");
        // The exposure call passes no report URL here, so no report server is needed.
        page(webView, "exposure", "{}");
        page(webView, "click", "{}");
        page(webView, "close", "{}");
    }

    private static void page(AdWebView webView, String handler, String params) {
        System.out.println("Page calls " + handler + " " + params);
        // Calls the named handler directly, with no callback id.
        webView.getBridge().invoke(handler, params, null);
        // Runs the tasks waiting on the main Looper, so their output appears before the next page
        // call is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
