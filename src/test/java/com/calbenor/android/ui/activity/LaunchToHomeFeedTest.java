/*
 * Reads the first popular video's title straight from the local server, then follows the launcher
 * intent from SplashActivity to MainActivity and waits until a visible title in the feed shows it.
 * With no active network, a pull to refresh must then show the network-error toast and stop
 * refreshing. titles() walks the view tree to collect the visible title texts.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.smartrefreshlayout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A fresh start goes from the launcher activity to MainActivity, whose home feed shows the server's videos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class LaunchToHomeFeedTest {

    @Test
    public void launcherLeadsToHomeFeedFromServer() throws Exception {
        String url = LocalServer.use();
        String firstTitle;
        // The expected title is taken from the same server the app uses, so the check follows
        // whatever data the server returns.
        try (InputStream in = new URL(url + "/gateway/homepage/v1/popular").openStream()) {
            JSONArray data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            // Takes data[0].videoDetail.title; an empty data array makes this throw before the app
            // is started.
            firstTitle = data.getJSONObject(0).getJSONObject("videoDetail").getString("title");
        }
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent is the one the launcher would fire.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        assertNotNull(feed);
        // The message lists the titles that were shown, so a failure shows what the feed held
        // instead.
        assertTrue("home feed shows " + titles(feed), Idle.until(() -> titles(feed).contains(firstTitle)));

        // Pulled down while offline, the feed says so and its header closes instead of spinning on.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SmartRefreshLayout pull = main.findViewById(R.id.list_root);
        pull.autoRefresh(0, true);
        // Runs the main-thread work the refresh posted, so the toast and the header state are
        // final before they are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.calbenor.base.R.string.g_network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(pull.isRefreshing());
    }

    /**
     * Searches depth-first and keeps only views with the title id that are shown. isShown also
     * needs every ancestor to be visible, so hidden rows are left out. The cast assumes the view
     * with that id is a TextView.
     */
    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        if (view.getId() == R.id.tv_video_title && view.isShown()) {
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }
}
