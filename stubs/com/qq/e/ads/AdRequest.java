// Stands in for the host SDK that loads this plug-in: the request that the app sets.
package com.qq.e.ads;

import java.util.Map;

public class AdRequest {

    private int refresh;
    private boolean showCloseBtn;
    private Map extConfig;

    public int getRefresh() {
        return refresh;
    }

    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }

    public boolean isShowCloseBtn() {
        return showCloseBtn;
    }

    public void setShowCloseBtn(boolean showCloseBtn) {
        this.showCloseBtn = showCloseBtn;
    }

    public Map getExtConfig() {
        return extConfig;
    }

    public void setExtConfig(Map extConfig) {
        this.extConfig = extConfig;
    }
}
