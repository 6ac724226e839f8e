/*
 * A full-screen frame that holds a semi-transparent WebView showing a banner's popup page. It
 * registers a different set of page handlers from the banner itself, including popup and APK info
 * handlers. It returns its placement id and ad thread id to the web layer. showPopup builds the
 * page URL from a configured base plus the ad info, the click URL and the placement id in the
 * fragment.
 */
package com.qq.e.v2.plugin.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.ad.AdType;
import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.AdWebViewHost;
import com.qq.e.v2.plugin.web.handler.ApkInfoHandler;
import com.qq.e.v2.plugin.web.handler.ClickHandler;
import com.qq.e.v2.plugin.web.handler.DownloadHandler;
import com.qq.e.v2.plugin.web.handler.JsHandler;
import com.qq.e.v2.plugin.web.handler.LogHandler;
import com.qq.e.v2.plugin.web.handler.OpenUrlHandler;
import com.qq.e.v2.plugin.web.handler.PopupHandler;
import com.qq.e.v2.plugin.web.handler.SettingHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("SetJavaScriptEnabled")
public final class BannerPopView extends FrameLayout implements AdWebViewHost {// Banner弹出广告页

    private final String posId;
    private final String adThreadId;

    private AdWebView webView;

    public BannerPopView(Context context, String posId, String adThreadId) {
        super(context);

        webView = new AdWebView(context, this);
        // Alpha 155 of 255, about 61% opaque, gives a dark grey backdrop behind the popup page.
        webView.setBackgroundColor(Color.argb(155, 55, 55, 55));
        LayoutParams bannerpopViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        webView.initialize();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.registerHandlers(new ArrayList<JsHandler>(Arrays.asList(
                SettingHandler.getInstance(), PopupHandler.getInstance(), LogHandler.getInstance(),
                OpenUrlHandler.getInstance(), ClickHandler.getInstance(), DownloadHandler.getInstance(),
                ApkInfoHandler.getInstance())));
        this.posId = posId;
        this.adThreadId = adThreadId;
        addView(webView, bannerpopViewLayoutParams);
    }

    @Override
    public String getAdThreadId() {
        return adThreadId;
    }

    public void showPopup(String adinfo, String clickurl, String posid) {
        // The base URL is read from shared settings under bannerApkPopPageUrl rather than being
        // fixed in code.
        String popupPageUrl = GDTADManager.getInstance().getSM()
                .getString("bannerApkPopPageUrl");

        try {
            // Each value is URL-encoded so that a & or # inside the ad info cannot split the
            // fragment; any failure, such as a null argument, is only printed and no page is
            // loaded.
            String pageUrl = popupPageUrl + "#adinfo=" + URLEncoder.encode(adinfo, "UTF8")
                    + "&clickurl=" + URLEncoder.encode(clickurl, "UTF8") + "&posid="
                    + URLEncoder.encode(posid, "UTF8");
            webView.loadUrl(pageUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPosId() {
        return posId;
    }

    @Override
    public AdType getAdType() {
        return AdType.BANNER;
    }

    /**
     * Package-private so that BannerPopDelegate can attach its listener and blank the page on
     * destroy.
     */
    AdWebView getWebView() {
        return this.webView;
    }
}
