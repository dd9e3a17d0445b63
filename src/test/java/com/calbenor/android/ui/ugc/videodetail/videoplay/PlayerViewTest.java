/*
 * Runs PlayerView on Robolectric's MediaPlayer shadow, which reports every source as a 10-second
 * clip that takes 50 ms to prepare. Each shadow is recorded as it is created, so a test can tell
 * whether a play reused the old player or opened a new one. setUp builds a bare activity, attaches
 * the view and gives it one video. start plays, supplies surfaces and idles the main looper, and
 * every later check runs only after idle has advanced the looper clock. One test compares
 * positions after hidePlayer with false and with true; the other schedules a media error and
 * checks the toast, the END state and a fresh player.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.detail.PlayerHost;
import com.calbenor.android.ui.ugc.UgcUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The detail player's play states, through MediaPlayerCore, the Apollo stand-in and the platform
 * player (Robolectric's, told what a decoder would report): a page hidden while playing restarts
 * from the beginning when shown again, a pause by the activity resumes where it stopped, and a
 * media error closes the player so that the next play opens a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewTest {
    /**
     * The URL is only written into the video info. The media info provider answers for any source,
     * so nothing is fetched.
     */
    private static final String URL = "http://127.0.0.1/media/video/1.mp4";

    /**
     * The create listener fills this in creation order, so the last element is always the newest
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The MediaInfo arguments are the duration and the preparation delay in milliseconds: 10000
     * and 50.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 50);
    private PlayerView view;

    @Before
    public void setUp() {
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        // Every source gets this test's media info. JUnit makes a new test object for each method,
        // so an error scheduled in one test does not reach the other.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PlayerView(activity, UgcUtils.getCoverColor(0), null);
        activity.setContentView(view.getRootView());
        // The JSON gives the video an id, title, play URL, cover and author. fastjson accepts the
        // unquoted keys and single quotes.
        view.setVideoInfo(new MGVideoInfo(JSON.parseObject("{videoDetail:{id:'1',title:'t',playUrl:'" + URL
                + "',imageCover:{url:'',width:96,height:160}},userDetail:{uid:'2',username:'u',icon:''}}", Entity.class)));
    }

    @Test
    public void hiddenPageRestartsFromTheBeginningWhilePausedActivityResumes() {
        ShadowMediaPlayer player = start();
        // Three seconds of playback put the position well past the start.
        idle(3000);
        view.hidePlayer(false);
        // The pause point, about 3000 ms into the clip.
        int pausedAt = player.getCurrentPositionRaw();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        view.playOrResumeVideo();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // After hidePlayer(false), play resumes the same player from at least the pause point.
        assertTrue(player.getCurrentPositionRaw() >= pausedAt);

        // With true, the next play opens a new player instead of resuming this one.
        view.hidePlayer(true);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        view.playOrResumeVideo();
        idle(100);
        ShadowMediaPlayer restarted = players.get(players.size() - 1);
        assertNotSame(player, restarted);
        assertEquals(ShadowMediaPlayer.State.STARTED, restarted.getState());
        // The new player has idled only about 100 ms, well below the roughly 3000 ms pause point,
        // so it started from the beginning.
        assertTrue(restarted.getCurrentPositionRaw() < pausedAt);
    }

    @Test
    public void mediaErrorClosesThePlayerAndTheNextPlayOpensANewOne() {
        // The error fires 1000 ms into playback, and idling 1500 ms passes it.
        ShadowMediaPlayer.MediaEvent error = media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer failed = start();
        idle(1500);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.calbenor.base.R.string.player_play_error),
                ShadowToast.getTextOfLatestToast());
        // END is the shadow's state after the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, failed.getState());

        // Removing the event stops the next player, which reads the same media info, from failing
        // again.
        media.removeEvent(error);
        // start itself asserts that the new player reaches STARTED.
        assertNotSame(failed, start());
    }

    /** Plays, gives the TextureView its surface and waits for the start. */
    private ShadowMediaPlayer start() {
        view.playOrResumeVideo();
        PlayerHost.giveSurfaces(view.getRootView());
        idle(100);
        // The newest recorded shadow is the player this play used, whether it was reused or newly
        // created.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, so scheduled prepare and playback events run.
        // Without this, no time passes for the players.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
