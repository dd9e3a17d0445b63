/*
 * Checks the music page's favourite button against the local server. The page for music id "2" is
 * opened from the intent Navigation records, and the test waits for its title. Each tap is
 * followed by 500 ms of main-looper time, so the delayed request is sent. The user's favourites
 * are then polled with the same query the music picker uses. After the first tap they must hold
 * only id 2, and after the second they must be empty.
 */
package com.calbenor.android.ui.ugc.music;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The favourite button of a music page adds the track to the user's favourites on the server
 * (a guest account is made for the first one) and a second tap takes it out again, as the
 * favourites tab of the music picker then reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class FavoriteMusicTest {

    @Test
    public void favouriteButtonAddsAndRemovesTheTrack() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        // The page is opened for id "2". The favourites check below expects that same id, and the
        // title expected for it is "Desert Wind".
        args.putString("id", "2");
        Navigation.openMusicTopic(app, args);
        MusicTopicActivity activity = Robolectric.buildActivity(MusicTopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView title = activity.findViewById(com.ali.android.R.id.tv_title);
        assertTrue(Idle.until(() -> "Desert Wind".contentEquals(title.getText())));

        activity.findViewById(R.id.iv_favorite).performClick();
        // Taps are sent after a 500 ms pause, so quick repeats make one request.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Each poll calls favourites(), which sends a new query. The wait ends only once the
        // server reports exactly one track with id 2.
        assertTrue(Idle.until(() -> {
            List<MusicInfo> favourites = favourites();
            return favourites != null && favourites.size() == 1 && favourites.get(0).id == 2;
        }));

        activity.findViewById(R.id.iv_favorite).performClick();
        // The second tap needs its own 500 ms advance before the removal is sent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(Idle.until(() -> {
            List<MusicInfo> favourites = favourites();
            return favourites != null && favourites.isEmpty();
        }));
    }

    /** The user's favourite tracks, read the way the music picker's favourites tab reads them. */
    private static List<MusicInfo> favourites() {
        // The list stays empty until a callback runs. A failure adds null, which tells a failed
        // query apart from one that has not answered yet.
        List<List<MusicInfo>> result = new ArrayList<>();
        // This is page 1 with up to 20 tracks.
        RecordBridge.getInstance().getBgMusic().queryBGMFavorites(1, 20, new MGHttpCallback<FavoriteBGMListResponse>() {
            @Override
            public void onResponseFail(Throwable throwable) {
                result.add(null);
            }

            @Override
            public void handleResponse(FavoriteBGMListResponse response) {
                result.add(response.data);
            }
        });
        Idle.until(() -> !result.isEmpty());
        // If no callback arrived before the wait gave up, null is returned, the same as for a
        // failure.
        return result.isEmpty() ? null : result.get(0);
    }
}
