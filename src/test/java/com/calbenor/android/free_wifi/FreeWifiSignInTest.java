/*
 * Points the app's probe, gateway and landing settings at a MockWebServer, makes Wi-Fi enabled and
 * the active network, then launches SplashActivity and the MainActivity it starts. The dispatcher
 * answers the probe with a redirect to a login path carrying gateway parameters, and answers each
 * request to the active path with the next string from authAnswers while recording its URL in
 * authRequests. The test waits for the banner, queues a refusal, clicks, checks the banner text
 * and the request's parameters and signature, then queues an acceptance and clicks again; each
 * answer must be queued before its click, since the dispatcher polls it when the request arrives.
 */
package com.calbenor.android.free_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.SplashActivity;
import com.calbenor.base.app.RunTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * On a Wi-Fi network whose probe lands on the hotspot's sign-in portal, the home feed shows
 * the sign-in banner; a tap signs in, and a refused sign-in can be tried again. The probe host and
 * the portal are played by a server on this machine, which the app's settings point at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class FreeWifiSignInTest {

    /**
     * As a JUnit rule the server is started before the test and shut down after it.
     */
    @Rule
    public final MockWebServer hotspot = new MockWebServer();

    /**
     * Filled by the test and drained by the dispatcher on the server's threads; a
     * LinkedBlockingDeque lets both sides add and poll concurrently.
     */
    private final Deque<String> authAnswers = new LinkedBlockingDeque<>();
    private final Deque<HttpUrl> authRequests = new LinkedBlockingDeque<>();

    @Test
    public void portalProbeShowsBannerAndTapSignsIn() throws Exception {
        LocalServer.use();
        // Settings are written before any activity starts, so the first probe already goes to the
        // local server.
        RunTime.setValue(WifiAuthHelper.KEY_PROBE_URL, hotspot.url("/probe").toString());
        RunTime.setValue(WifiAuthHelper.KEY_GATEWAY_URL, hotspot.url("/").toString());
        RunTime.setValue(WifiAuthHelper.KEY_LANDING_URL, hotspot.url("/home").toString());
        hotspot.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/probe")) {
                    // The probe gets a 302 to the portal's login path; its query holds the gateway
                    // id, address, port, mac and return url that the sign-in request must echo.
                    return new MockResponse().setResponseCode(302).setHeader("Location", hotspot.url("/cgi-bin/luci/vkauth/login"
                            + "?gw_id=VAKA-7&gw_address=192.168.1.1&gw_port=2060&mac=02:00:00:00:00:01&url=http://www.home.example/"));
                }
                if (request.getPath().startsWith("/cgi-bin/luci/vkauth/active")) {
                    // Each sign-in URL is recorded for the assertions, and the body is the next
                    // queued answer, in queue order.
                    authRequests.add(request.getRequestUrl());
                    return new MockResponse().setBody(authAnswers.poll());
                }
                // Every other path, the login page the redirect names and the landing page among
                // them, gets the same plain page.
                return new MockResponse().setBody("portal page");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Wi-Fi enabled plus a connected Wi-Fi network as the active one is the setup in which the
        // check goes on to the probe.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        // A launcher intent starts the splash screen; the main screen is built from the next
        // activity it started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        // The banner is the parent of fl_right; the condition waits until that view exists and its
        // parent is visible.
        assertTrue(Idle.until(() -> main.findViewById(R.id.fl_right) != null
                && ((View) main.findViewById(R.id.fl_right).getParent()).getVisibility() == View.VISIBLE));
        View banner = (View) main.findViewById(R.id.fl_right).getParent();
        TextView title = banner.findViewById(R.id.tv_title);
        // Before any tap the banner invites the user to connect.
        assertEquals(app.getString(R.string.click_to_connect_wifi), title.getText().toString());

        // The portal refuses the first sign-in: the banner says so and stays tappable.
        authAnswers.add("denied");
        banner.findViewById(R.id.fl_right).performClick();
        assertTrue(Idle.until(() -> title.getText().toString().equals(app.getString(R.string.connect_fail_try_again))));
        assertTrue(banner.findViewById(R.id.fl_right).isEnabled());
        // The refused attempt left one recorded request; its query must carry the redirect's
        // values unchanged, plus vkf set to 1 and a signature.
        HttpUrl auth = authRequests.poll();
        assertEquals("VAKA-7", auth.queryParameter("gw_id"));
        assertEquals("192.168.1.1", auth.queryParameter("gw_address"));
        assertEquals("2060", auth.queryParameter("gw_port"));
        assertEquals("02:00:00:00:00:01", auth.queryParameter("mac"));
        assertEquals("http://www.home.example/", auth.queryParameter("url"));
        assertEquals("1", auth.queryParameter("vkf"));
        // Signed: MD5 of address, id, port, mac, url and the app's key, in that order.
        assertEquals(ByteString.encodeUtf8("192.168.1.1VAKA-7206002:00:00:00:00:01http://www.home.example/"
                + WifiAuthHelper.getSecretKey()).md5().hex(), auth.queryParameter("sign"));

        // The second answer is queued before the second click; acceptance first changes the title,
        // then the banner goes GONE.
        authAnswers.add("ok");
        banner.findViewById(R.id.fl_right).performClick();
        assertTrue(Idle.until(() -> title.getText().toString().equals(app.getString(R.string.wifi_connected_enjoy_it))));
        // Signed in, the banner leaves.
        assertTrue(Idle.until(() -> banner.getVisibility() == View.GONE));
    }
}
