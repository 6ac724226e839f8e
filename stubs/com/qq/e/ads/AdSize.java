// Stands in for the host SDK that loads this plug-in: the banner's size.
package com.qq.e.ads;

public enum AdSize {
    BANNER
}
