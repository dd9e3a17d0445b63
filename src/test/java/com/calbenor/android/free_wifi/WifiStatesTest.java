/*
 * Drives WiFiStateObserver.checkWifiAsync through four network setups and reads the state each
 * check reports to a registered callback. Each call to check zeroes the shared AtomicInteger,
 * starts a check and waits until the callback sets a nonzero value, so every reported state must
 * be nonzero for the wait to end. The setups build on each other: Wi-Fi stays enabled after the
 * second step, and the Wi-Fi network stays active for the two probe steps, which each queue
 * exactly one response on the server the probe setting points at.
 */
package com.calbenor.android.free_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.calbenor.android.Idle;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.app.RunTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The states the free Wi-Fi check reports, in the order it tests them: Wi-Fi off, another
 * network active, a probe that fails, and a probe that gets through with no portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiStatesTest {

    @Rule
    public final MockWebServer probe = new MockWebServer();

    @Test
    public void checkReportsEachStateInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        // The probe setting is set before the first check, so any probe the observer makes goes to
        // this server.
        RunTime.setValue(WifiAuthHelper.KEY_PROBE_URL, probe.url("/").toString());
        // Gives the callback a place to write that the test's poll can read, whichever thread the
        // callback runs on.
        AtomicInteger state = new AtomicInteger();
        WiFiStateObserver.getInstance().add(state::set);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With Wi-Fi off the check reports WIFI_DISABLE, and no response is queued for it.
        wifi.setWifiEnabled(false);
        assertEquals(WiFiStateObserver.Callback.WIFI_DISABLE, check(state));

        wifi.setWifiEnabled(true);
        // Wi-Fi on while a mobile network is the active one.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(WiFiStateObserver.Callback.WIFI_DISACTIVE, check(state));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // One 503 for the single probe this check makes; a failed probe reports WIFI_MISMATCH.
        probe.enqueue(new MockResponse().setResponseCode(503));
        assertEquals(WiFiStateObserver.Callback.WIFI_MISMATCH, check(state));
        // A 200 with an empty body reports WIFI_AVAILABLE.
        probe.enqueue(new MockResponse().setResponseCode(200));
        assertEquals(WiFiStateObserver.Callback.WIFI_AVAILABLE, check(state));
    }

    private static int check(AtomicInteger state) {
        // Resetting to 0 first keeps the value left by the previous check from ending the wait
        // early.
        state.set(0);
        WiFiStateObserver.getInstance().checkWifiAsync();
        assertTrue(Idle.until(() -> state.get() != 0));
        return state.get();
    }
}
