/*
 * Checks that a music page built from the local server's data shows the track's head and its
 * videos, and that tapping the cover plays a track that was first downloaded to local storage,
 * then pauses it. Robolectric's media player shadow is set up before the page opens: one hook
 * records every data source the app plays, another records every player the app creates. The last
 * recorded player and source then stand for the page's current playback. Clicks and waits must run
 * in this order, because the second cover tap only pauses after the first one has started
 * playback.
 */
package com.calbenor.android.ui.ugc.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A music page shows the server's track and the videos made with it; tapping the cover plays
 * the downloaded track, tapping again pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class MusicPageTest {

    @Test
    public void musicPageShowsTheTrackAndPreviewsIt() throws Exception {
        // Points the app's network calls at the in-process server; it has to run before any screen
        // is built.
        LocalServer.use();
        // The host's player stands for a device that can decode the track.
        List<DataSource> played = new ArrayList<>();
        // Installed before any player is created, so every data source set on a player, whether a
        // downloaded file or a URL, is recorded here in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Robolectric reads this as a 10000 ms duration with no preparation delay, so
            // preparing the player finishes at once.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates is kept, so the last one in the list is the one that the
        // latest tap used.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        // "Summer Beat" in the server's seed: three videos use it, two likes among them.
        args.putString("id", "1");
        Navigation.openMusicTopic(app, args);
        MusicTopicActivity activity = Robolectric.buildActivity(MusicTopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView title = activity.findViewById(com.ali.android.R.id.tv_title);
        assertTrue(Idle.until(() -> title.getText().length() > 0));
        assertEquals("Summer Beat", title.getText().toString());
        assertEquals("DJ Nour", ((TextView) activity.findViewById(R.id.tv_author)).getText().toString());
        assertEquals("3 videos/2 likes", ((TextView) activity.findViewById(R.id.tv_video_and_like_num)).getText().toString());
        RecyclerView videos = activity.findViewById(R.id.recycler_view);
        // Three video cards, then the list's footer.
        assertEquals(4, videos.getAdapter().getItemCount());

        activity.findViewById(R.id.fl_cover).performClick();
        // Polls until a player exists and the newest one reports playing, because the download and
        // preparation finish after the click returns.
        assertTrue(Idle.until(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying()));
        File[] tracks = AppStorage.getInstance().getMusicDir().listFiles();
        assertEquals(1, tracks.length);
        assertTrue(tracks[0].length() > 0);
        // Comparing the last played source with the single downloaded file shows that playback
        // reads the local copy and not a remote URL.
        assertEquals(DataSource.toDataSource(tracks[0].getAbsolutePath()), played.get(played.size() - 1));

        activity.findViewById(R.id.fl_cover).performClick();
        // No wait here: the second tap must pause the same player while the click is being
        // handled.
        assertFalse(players.get(players.size() - 1).isPlaying());
    }
}
