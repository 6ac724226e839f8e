/*
 * Drives the full-screen activity that shows a banner's popup page, receiving that activity's
 * lifecycle callbacks. Before creation it removes the title bar and locks the orientation to the
 * current one. After creation it reads the click URL, ad info, thread id and placement id from the
 * intent, builds a BannerPopView, and collects the life-event listeners registered under the
 * intent's listener id. When the activity stops, those listeners receive PopupClosed, and when the
 * popup page itself reports PopupClosed, the activity finishes.
 */
package com.qq.e.v2.plugin.banner;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.qq.e.v2.plugin.web.ListenerRegistry;
import com.qq.e.v2.plugin.web.event.ADLifeEvent;
import com.qq.e.v2.plugin.web.event.ADLifeEventListener;
import com.qq.e.v2.plugin.web.event.ADLifeEventType;
import com.qq.e.v2.plugininterfaces.ActivityDelegate;
import com.qq.e.v2.util.GDTLogger;

import java.util.ArrayList;
import java.util.List;

//Banner弹出的一个Activity
public final class BannerPopDelegate implements ADLifeEventListener, ActivityDelegate {

    private Activity activity;
    /**
     * Filled in onAfterCreate from the registry, and only registry entries that implement
     * ADLifeEventListener are kept.
     */
    private List<ADLifeEventListener> listeners = new ArrayList<ADLifeEventListener>();
    private BannerPopView popView;

    public BannerPopDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleLifeEvent(ADLifeEvent event) {
        if (event.getType() == ADLifeEventType.PopupClosed) {
            activity.finish();
        }
    }

    @Override
    public void onAfterCreate(Bundle bundle) {

        String clickurl = activity.getIntent().getStringExtra("clickurl");
        String adinfo = activity.getIntent().getStringExtra("adinfo");
        String adThreadId = activity.getIntent().getStringExtra("adthreadid");
        String posid = activity.getIntent().getStringExtra("posid");

        popView = new BannerPopView(activity, posid, adThreadId);
        activity.setContentView(popView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // -1 is the default when the intent carries no listener id; only a List stored in the
        // registry is used, and anything else leaves the listeners empty.
        int listenerId = activity.getIntent().getIntExtra("adlistenerid", -1);
        Object registered = ListenerRegistry.getInstance().get(listenerId);
        if (registered instanceof List) {
            for (Object listener : (List) registered) {
                if (listener instanceof ADLifeEventListener) {
                    listeners.add((ADLifeEventListener) listener);
                }
            }
        }
        popView.showPopup(adinfo, clickurl, posid);
        // Registering on the popup page lets its PopupClosed event finish the activity through
        // handleLifeEvent.
        popView.getWebView().addLifeEventListener(this);
    }

    public void onBackPressed() {
    }

    @Override
    public void onBeforeCreate(Bundle bundle) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Locks the activity to whichever of landscape or portrait it started in; an undefined
        // orientation leaves the requested orientation unchanged.
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newCfg) {

    }

    @Override
    public void onDestroy() {
        // Replaces the popup page with a placeholder when the activity is destroyed.
        popView.getWebView().loadData("<html><body>byebye</body></html>", "text/html", "UTF8");

    }

    @Override
    public void onResume() {
        GDTLogger.d("BannerPopResumeInvoked in thread:" + Thread.currentThread().getName());
    }

    @Override
    public void onStop() {
        GDTLogger.d("Banner Pop will stop");
        // Every stop sends a new PopupClosed event with no data to each collected listener.
        ADLifeEvent closedEvent = new ADLifeEvent(ADLifeEventType.PopupClosed, null);
        for (ADLifeEventListener listener : listeners) {
            listener.handleLifeEvent(closedEvent);
        }
    }
}
