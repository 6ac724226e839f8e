/*
 * Enumerates the ad types an AdWebViewHost reports, with BANNER as the only value.
 */
package com.qq.e.v2.plugin.ad;

public enum AdType {
    BANNER
}
