/*
 * Switches the shadowed active network and calls UgcUtils.preloadVideo with videos built from
 * JSON, checking which calls it accepts and the address it writes back.
 */
package com.calbenor.android.player.preload;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.ui.ugc.UgcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Preloading ahead of the detail player: refused on 2G, taken on Wi-Fi once per address, at most
 * four addresses kept, the oldest dropped first. The chosen address is written back to the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPreloadTest {

    @Test
    public void preloadsOnAllowedNetworksKeepingTheFourLatest() {
        Application app = RuntimeEnvironment.getApplication();
        // AppSetup.initialize runs before the first preload call.
        AppSetup.initialize(app);
        network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // A mobile connection of type EDGE is refused.
        assertFalse(UgcUtils.preloadVideo(video(0)));

        network(app, ConnectivityManager.TYPE_WIFI, 0);
        VideoDetail first = video(1);
        assertTrue(UgcUtils.preloadVideo(first));
        assertEquals("http://127.0.0.1/media/video/1.mp4", first.preloadUrl);
        // A second call for an address already taken is refused.
        assertFalse(UgcUtils.preloadVideo(first));
        // Addresses 1 through 5 are taken in turn, so with four kept, address 1 is dropped. So 5
        // is refused, 1 is accepted again and drops 2, and 3, still kept, is refused.
        for (int i = 2; i <= 5; i++) {
            assertTrue(UgcUtils.preloadVideo(video(i)));
        }
        assertFalse(UgcUtils.preloadVideo(video(5)));
        assertTrue(UgcUtils.preloadVideo(video(1)));
        assertFalse(UgcUtils.preloadVideo(video(3)));
    }

    private static VideoDetail video(int id) {
        // fastjson accepts the unquoted keys and single quotes; the play address is derived from
        // the id, so id 3 gives /media/video/3.mp4.
        return JSON.parseObject("{id:'" + id + "',playUrl:'http://127.0.0.1/media/video/" + id + ".mp4'}", VideoDetail.class);
    }

    private static void network(Application app, int type, int subType) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed active network is replaced with a connected one of the given type and
        // subtype.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }
}
