// Stands in for the host SDK that loads this plug-in: its ad Activity, which hands its life to the
// plug-in's delegate.
package com.qq.e.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.qq.e.v2.plugin.banner.BannerPopDelegate;
import com.qq.e.v2.plugininterfaces.ActivityDelegate;

public class ADActivity extends Activity {

    private final ActivityDelegate delegate = new BannerPopDelegate(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        delegate.onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        delegate.onAfterCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        delegate.onBackPressed();
    }
}
