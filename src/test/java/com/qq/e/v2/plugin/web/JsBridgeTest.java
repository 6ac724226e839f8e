/*
 * Tests the JavaScript bridge of a banner's AdWebView in both directions. Calls from the page that
 * carry a callback id are answered by loading javascript:gdtBridgeCallback with the id and a JSON
 * result. Commands to the page are loaded as javascript:gdtBridgeCommand with a name and params.
 * Both are read back from the shadow as the web view's last loaded URL.
 */
package com.qq.e.v2.plugin.web;

import static com.qq.e.v2.plugin.TestServer.callBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.qq.e.ads.AdSize;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.banner.BannerAdView;
import com.qq.e.v2.plugin.web.command.JsCommand;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private AdWebView webView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        GDTADManager.getInstance().initWith(app, "app1");
        webView = (AdWebView) new BannerAdView(app, AdSize.BANNER, "app1", "pos1").getChildAt(0);
    }

    @Test
    public void answersGoBackUnderTheirCallbackId() throws Exception {
        // A value set by the app's code for pos1. The setting handler must return it for this
        // banner's placement.
        GDTADManager.getInstance().getSM().setDEVCodeSetting("rf", 30, "pos1");
        // Asks for rf under callback id cb7. The answer holds the key and its value as JSON, with
        // 30 kept as a number.
        callBridge(webView, "setting", "{\"key\":\"rf\"}", "cb7");
        assertEquals("javascript:gdtBridgeCallback(\"cb7\",{\"key\":\"rf\",\"value\":30})",
                shadowOf(webView).getLastLoadedUrl());

        // deviceInfo takes no params, so null is passed.
        callBridge(webView, "deviceInfo", null, "cb8");
        String answer = shadowOf(webView).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:gdtBridgeCallback(\"cb8\",{"));
        // Cuts out the JSON from the first { up to, but not including, the closing parenthesis.
        JSONObject device = new JSONObject(answer.substring(answer.indexOf('{'), answer.length() - 1));
        assertEquals(GDTADManager.getInstance().getDeviceStatus().getDid(), device.getString("did"));
        assertEquals(GDTADManager.getInstance().getDeviceStatus().getNetworkType().getConnValue(), device.getInt("conn"));
    }

    @Test
    public void callsWithoutAnAnswerOrHandlerSendNothingBack() {
        // Three calls that send nothing back even though each one has a callback id: log gives no
        // answer, an unknown handler is ignored, and params that are not JSON give no answer
        // either.
        callBridge(webView, "log", "{\"msg\":\"hi\"}", "cb1");
        callBridge(webView, "noSuchHandler", "{}", "cb2");
        callBridge(webView, "setting", "not json", "cb3");
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void commandsReachThePage() throws Exception {
        // The command's params are written into the URL as JSON, so id 3 appears as {"id":3}.
        webView.getBridge().sendCommand(new JsCommand("show", new JSONObject().put("id", 3)));
        assertEquals("javascript:gdtBridgeCommand(\"show\",{\"id\":3})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void openUrlAndReloadDoTheirWork() {
        // openUrl starts an activity whose data is exactly the URL it was given.
        callBridge(webView, "openUrl", "{\"url\":\"https://landing.example/\"}", null);
        assertEquals("https://landing.example/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        callBridge(webView, "reload", "{}", null);
        // reload makes the web view reload itself once, rather than loading a command URL.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
