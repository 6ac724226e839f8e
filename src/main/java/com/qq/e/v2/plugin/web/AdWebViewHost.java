/*
 * Lets handlers read the owning view's ad thread id, position id and ad type.
 */
package com.qq.e.v2.plugin.web;

import com.qq.e.v2.plugin.ad.AdType;

// 持有 AdWebView 的广告视图
public interface AdWebViewHost {

    String getAdThreadId();

    String getPosId();

    AdType getAdType();
}
