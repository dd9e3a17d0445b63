/*
 * Checks that NetStateChangeReceiver, once AppSetup has run and it has registered, turns
 * connectivity broadcasts into onNetDisconnected and onNetConnected calls on its registered
 * observers, in the order they were sent. Before each broadcast the test sets the active network
 * through the ConnectivityManager shadow, then idles the main looper so the broadcast is handled
 * before the next state is set.
 */
package com.calbenor.android.core.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calbenor.android.base.common.AppSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Once NETSTATE_RECEIVER has registered, connectivity changes reach the lists waiting on the network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetStateTest {

    @Test
    public void connectivityChangesReachObservers() {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        List<String> seen = new ArrayList<>();
        // The observer is added before the receiver registers; the final assertion allows exactly
        // two entries, so any callback at registration time would fail the test.
        NetStateChangeReceiver.registerObserver(new NetStateChangeReceiver.NetStateChangeObserver() {
            @Override
            public void onNetConnected(String netType) {
                seen.add("up");
            }

            @Override
            public void onNetDisconnected() {
                seen.add("down");
            }
        });
        NetStateChangeReceiver.register();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A Wi-Fi network that is present but in DISCONNECTED state must come out as
        // onNetDisconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers this broadcast while its own network state is still the active one.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // One entry per broadcast, down first, then up.
        assertEquals(List.of("down", "up"), seen);
    }
}
