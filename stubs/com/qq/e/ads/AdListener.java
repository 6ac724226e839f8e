// Stands in for the host SDK that loads this plug-in: the listener that the app hands it.
package com.qq.e.ads;

public interface AdListener {

    void onAdReceiv();

    void onNoAd();

    void onAdExposure();

    void onBannerClosed();

    void onAdClicked();
}
