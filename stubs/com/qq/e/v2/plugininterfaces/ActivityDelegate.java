// Stands in for the host SDK that loads this plug-in: the life that its ad Activity hands on.
package com.qq.e.v2.plugininterfaces;

import android.content.res.Configuration;
import android.os.Bundle;

public interface ActivityDelegate {

    void onBeforeCreate(Bundle bundle);

    void onAfterCreate(Bundle bundle);

    void onResume();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newCfg);

    void onBackPressed();
}
