// Stands in for the host SDK that loads this plug-in: what the host asks of a banner.
package com.qq.e.v2.plugininterfaces;

import android.view.View;

import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;

public interface BannerViewInterface {

    void fetchAd(AdRequest request);

    void destroy();

    View getView();

    void setAdListener(AdListener adListener);
}
