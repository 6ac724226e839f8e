/*
 * Shows a banner ad as a web page inside a fixed-height WebView and turns the page's life events
 * into calls on the app's AdListener. The constructor builds the WebView, registers the JavaScript
 * handlers the page may call, and derives a request token from app id, placement id and device id.
 * fetchAd writes per-placement settings into the shared settings manager. On the first fetch it
 * loads the banner page with those settings in the URL fragment; on later fetches it only asks the
 * loaded page to reload. handleLifeEvent shows or hides the WebView, and on close it sends a
 * report and resets the page so the next fetch loads it again.
 */
package com.qq.e.v2.plugin.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.managers.setting.SM;
import com.qq.e.v2.plugin.ad.AdType;
import com.qq.e.v2.plugin.util.ReportUtil;
import com.qq.e.v2.plugin.util.TokenUtil;
import com.qq.e.v2.plugin.util.VersionUtil;
import com.qq.e.v2.plugin.web.AdWebView;
import com.qq.e.v2.plugin.web.AdWebViewHost;
import com.qq.e.v2.plugin.web.command.JsCommand;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventListener;
import com.qq.e.v2.plugin.web.handler.ClickHandler;
import com.qq.e.v2.plugin.web.handler.CloseHandler;
import com.qq.e.v2.plugin.web.handler.DeviceInfoHandler;
import com.qq.e.v2.plugin.web.handler.DownloadHandler;
import com.qq.e.v2.plugin.web.handler.ExposureHandler;
import com.qq.e.v2.plugin.web.handler.JsHandler;
import com.qq.e.v2.plugin.web.handler.LifeEventHandler;
import com.qq.e.v2.plugin.web.handler.LoadHandler;
import com.qq.e.v2.plugin.web.handler.LogHandler;
import com.qq.e.v2.plugin.web.handler.OpenUrlHandler;
import com.qq.e.v2.plugin.web.handler.ReloadHandler;
import com.qq.e.v2.plugin.web.handler.ReportHandler;
import com.qq.e.v2.plugin.web.handler.SettingHandler;
import com.qq.e.v2.plugininterfaces.BannerViewInterface;
import com.qq.e.v2.util.GDTLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class BannerAdView extends FrameLayout implements ADLifeEventListener, AdWebViewHost, BannerViewInterface {

    /**
     * Placement id, used as the key for every per-placement setting written in fetchAd and
     * returned to the web layer through getPosId.
     */
    private final String posId;
    private AdWebView webView;
    /**
     * True once the banner page has been loaded, which decides whether fetchAd builds and loads
     * the full URL or only sends a reload command; reset on ADClosed because the close path blanks
     * the page.
     */
    private boolean urlLoaded = false;

    private AdListener adListener;

    /**
     * Built once in the constructor and returned as the ad thread id, so every fetch from this
     * view shares the same token.
     */
    private final String requestToken;

    public BannerAdView(Context context, AdSize adSize, String appId, String posId) {
        super(context);
        this.posId = posId;
        webView = new AdWebView(context, this);
        // Converts 50 dp to pixels for the current screen density, e.g. 50 dp on a display with
        // density 2.0 gives 100 px; the banner's height is fixed while its width follows the
        // parent.
        final int fixedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, context.getResources().getDisplayMetrics());
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, fixedHeight));
        webView.initialize();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addLifeEventListener(this);
        // These handlers are the page-side calls this banner accepts; the popup view registers a
        // different set.
        webView.registerHandlers(new ArrayList<JsHandler>(Arrays.asList(
                LifeEventHandler.getInstance(), ClickHandler.getInstance(), LogHandler.getInstance(),
                SettingHandler.getInstance(), ExposureHandler.getInstance(), DownloadHandler.getInstance(),
                ReportHandler.getInstance(), LoadHandler.getInstance(), CloseHandler.getInstance(),
                OpenUrlHandler.getInstance(), DeviceInfoHandler.getInstance(), ReloadHandler.getInstance())));
        // Hidden until the page reports ADReady, so an empty or failed banner takes no visible
        // space.
        webView.setVisibility(View.GONE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setClickable(true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The frame wraps its content, so it measures to the WebView's fixed height when the
        // WebView is visible and collapses while it is gone.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, fixedHeight));

        // Combines the app id, the placement id and the device id from the shared device status.
        this.requestToken = TokenUtil.create(appId, posId, GDTADManager.getInstance()
                .getDeviceStatus().getDid());
    }

    @Override
    public String getAdThreadId() {
        return requestToken;
    }

    @Override
    public void handleLifeEvent(ADLifeEvent event) {
        GDTLogger.d("ONADLifeEvent:" + event.getType());
        // Only ADReady and ADLoadFail change visibility, and only ADClosed tears the page down;
        // popup events are just logged.
        switch (event.getType()) {
            case ADReady:
                // 拉取到广告后，WebView 才显示出来
                if (adListener != null) {
                    adListener.onAdReceiv();
                }
                webView.setVisibility(View.VISIBLE);
                break;
            case ADLoadFail:
                if (adListener != null) {
                    adListener.onNoAd();
                }
                webView.setVisibility(View.GONE);
                break;
            case PopupDisplay:
                GDTLogger.d("Banner open popup window");
                break;
            case PopupClosed:
                GDTLogger.d("Banner close popup window");
                break;
            case Exposured: // 广告曝光事件
                // A listener that throws is silently ignored, so app code cannot propagate an
                // exception out of event dispatch.
                try {
                    if (adListener != null) {
                        adListener.onAdExposure();
                    }
                } catch (Throwable t) {

                }
                break;
            case ADClosed: {
                GDTLogger.d("Banner closed");
                JSONObject closeADInfo = event.getData();
                // Detaches the WebView on close; fetchAd re-attaches it when it finds the WebView
                // has no parent.
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                urlLoaded = false; // 关闭后再次拉取广告须重新加载页面
                // A close report is sent only when the event data carries a host; any other
                // missing field becomes an empty string through optString.
                if (null != closeADInfo && closeADInfo.has("host")) {
                    try {
                        String host = closeADInfo.optString("host");
                        String aid = closeADInfo.optString("aid");
                        String posId = closeADInfo.optString("posid");
                        String actiontype = closeADInfo.optString("actiontype");
                        String traceId = closeADInfo.optString("traceId");
                        String s = closeADInfo.optString("s");
                        Map<String, String> actionMap = new HashMap<String, String>();
                        actionMap.put("actiontype", actiontype);
                        actionMap.put("traceId", traceId);
                        // The s value arrives URL-encoded and is decoded before going into the
                        // JSON, and the whole JSON is then encoded once as the actiondata query
                        // value.
                        actionMap.put("s", URLDecoder.decode(s, "utf-8"));
                        actionMap.put("did", GDTADManager.getInstance().getDeviceStatus().getDid());
                        // For host h, aid 1 and posid 2 this gives h?aid=1&posid=2&actiondata=
                        // followed by the encoded JSON holding actiontype, traceId, s and did.
                        String listenerUrl = host + "?aid=" + aid + "&posid=" + posId
                                + "&actiondata="
                                + URLEncoder.encode(new JSONObject(actionMap).toString(), "utf-8");
                        ReportUtil.report(listenerUrl, false);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (adListener != null) {
                        adListener.onBannerClosed();
                    }
                } catch (Throwable t) {

                }
                // Blanks the page after the listener has been told; together with urlLoaded being
                // false, the next fetchAd performs a full page load instead of sending a reload
                // command.
                webView.loadData("<html></html>", "text/html", "UTF-8");
                break;
            }
            case Clicked:
                try {
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                } catch (Throwable t) {

                }
                break;
            default:
                break;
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

    public void destroy() {
        // Replaces the loaded ad page with a static placeholder page.
        webView.loadData("<html><body>thisViewhasbeenFreed</body></html>", "text/html", "utf-8");
    }

    public void fetchAd(AdRequest request) {
        // Stores the refresh value under "rf" for this placement, and the first page load reads it
        // back for the URL fragment.
        int refresh = request.getRefresh();
        GDTADManager.getInstance().getSM()
                .setDEVCodeSetting("rf", refresh, posId);

        Map extConfig = null;
        boolean isShowCloseBtn = false;
        // showCloseBtn is queried only on SDK API version 2 or later; on older versions, or if the
        // call throws, it stays false.
        if (VersionUtil.getSdkApiVersion() >= 2) {
            try {
                isShowCloseBtn = request.isShowCloseBtn();
            } catch (Throwable throwable) {
            }
        }
        // If getExtConfig throws, extConfig stays null and the roll animation falls back to 0
        // below.
        try {
            extConfig = request.getExtConfig();
        } catch (Throwable t) {
        }

        // The roll animation setting is written on every fetch, either from the app's extConfig or
        // as 0, so a value from an earlier fetch does not carry over.
        if (extConfig != null && extConfig.containsKey("bannerRollAnimation")) {
            GDTADManager.getInstance().getSM()
                    .setDEVCodeSetting("bannerRollAnimation",
                            extConfig.get("bannerRollAnimation"), posId);
        } else {
            GDTADManager.getInstance().getSM()
                    .setDEVCodeSetting("bannerRollAnimation", 0, posId);
        }

        GDTADManager.getInstance().getSM()
                .setDEVCodeSetting("showCloseBtn", isShowCloseBtn, posId);

        if (!urlLoaded) {
            urlLoaded = true;
            // Re-attaches the WebView after ADClosed removed it; addView keeps the fixed-height
            // layout params set in the constructor.
            if (webView.getParent() == null) {
                addView(webView);
            }
            SM sm = GDTADManager.getInstance().getSM();
            StringBuilder sbURL = new StringBuilder("https://static.example/mob/sdk/v2/android01/banner.html");
            // Settings go in the URL fragment, e.g. #rf=30&posId=P&rollAnimation=0&..., and a
            // fragment stays on the client instead of going into the HTTP request.
            sbURL.append("#").append("rf")
                    .append("=")
                    .append(sm.getIntegerForPlacement("rf", posId))
                    .append("&")
                    .append("posId").append("=").append(posId)
                    .append("&")
                    .append("rollAnimation")
                    .append("=")
                    .append(sm.getForPlacement("bannerRollAnimation", posId));
            // Negative download_confirm values are sent as 0, e.g. -1 becomes 0 while 2 stays 2.
            int downloadConfirm = sm.getIntegerForPlacement("download_confirm", posId);
            // The current time in milliseconds makes each page URL distinct, and showCloseBtn is
            // sent as 1 or 0.
            sbURL.append("&")
                    .append("downConfirmSetting")
                    .append("=")
                    .append(downloadConfirm < 0 ? 0 : downloadConfirm)
                    .append("&")
                    .append("random").append("=").append(new Date().getTime())
                    .append("&")
                    .append("conn").append("=")
                    .append(GDTADManager.getInstance().getDeviceStatus().getNetworkType()
                            .getConnValue())
                    .append("&")
                    .append("showCloseBtn").append("=")
                    .append((Boolean) sm.getForPlacement("showCloseBtn", posId) ? 1 : 0);
            GDTLogger.d("BannerURL=:" + sbURL);
            webView.loadUrl(sbURL.toString());
        } else {
            // Later fetches keep the loaded page and send it a reload command with no arguments
            // over the JavaScript bridge; the fragment is not rebuilt here, so it keeps the values
            // from the first load.
            this.webView.getBridge().sendCommand(new JsCommand("reload", null));
        }
    }

    public View getView() {
        // Returns this frame, which holds the WebView, for the app to place in its own layout.
        return this;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

}
