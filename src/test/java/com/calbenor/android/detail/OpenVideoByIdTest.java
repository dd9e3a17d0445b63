/*
 * Opens VideoPlayActivity through Navigation.openVideoDetailById twice: once with the id of the
 * first video in the local server's popular feed, once with an id the server lacks. The shadow
 * MediaPlayer is set up so every source prepares and reports a length, and each player the app
 * creates is collected, so the test can see which address was played and whether it reached
 * STARTED.
 */
package com.calbenor.android.detail;

import android.app.Application;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A3 from a notice or a vaka://play link: the player opens on one video id, fetches its detail from
 * the server and plays it once the detail is there; an id the server does not have closes the
 * player with the private-video toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class OpenVideoByIdTest {

    @Test
    public void videoOpenedByIdPlaysAndAMissingOneCloses() throws Exception {
        String server = LocalServer.use();
        // Expected title, id and play address are read from the server itself, so the test follows
        // whatever its first popular entry is.
        JSONObject video = PlayerHost.popular(server).getJSONObject(0).getJSONObject("videoDetail");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 10000 ms length with a 50 ms preparation delay, so prepare
        // completes without a decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 50));
        // The player is created inside the activity, out of the test's reach, so its shadow is
        // captured here when it is made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Application app = RuntimeEnvironment.getApplication();

        VideoPlayActivity activity = open(app, video.getString("id"));
        TextView title = activity.findViewById(R.id.tv_video_title);
        // One polled condition: each pass hands surfaces to any new TextureView (giveSurfaces
        // always returns true, so it only does work), then requires the served title and some
        // player STARTED on the video's playUrl.
        assertTrue(Idle.until(() -> PlayerHost.giveSurfaces(activity.getWindow().getDecorView())
                && video.getString("title").equals(title.getText().toString())
                && players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED
                        && DataSource.toDataSource(video.getString("playUrl")).equals(player.getDataSource()))));

        VideoPlayActivity missing = open(app, "0");
        // The activity finishes on its own once the server has no detail for the id; the wait
        // covers the request.
        assertTrue(Idle.until(missing::isFinishing));
        assertEquals(app.getString(R.string.toast_video_private), ShadowToast.getTextOfLatestToast());
    }

    private static VideoPlayActivity open(Application app, String id) {
        Navigation.openVideoDetailById(app, id, null);
        // Navigation starts the activity through the application, so the intent is taken from its
        // started-activity queue and built by hand.
        return Robolectric.buildActivity(VideoPlayActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
    }
}
