package com.calbenor.android.detail;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.adapter.UgcVideoViewHolder;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.ugc.videodetail.fragment.VideoPlayDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * A tapped feed card opens the vertical detail player at that video, which plays the server's
 * play address; swiping up plays the next video and pauses the one left, and swiping back starts
 * that one over. The host decodes nothing: the shadow player is told what a decoder would report
 * (prepared, first frame), and the TextureView is handed the surface a phone's render thread would
 * give it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class WatchVideosTest {

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void tappedCardPlaysAndSwipeMovesPlaybackToTheNextVideo() throws Exception {
        String server = LocalServer.use();
        JSONArray served = PlayerHost.popular(server);
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 50);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        UgcVideoViewHolder[] card = new UgcVideoViewHolder[1];
        assertTrue(Idle.until(() -> (card[0] = PlayerHost.serverCard(main.get().getWindow().getDecorView(), served)) != null));
        card[0].itemView.performClick();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        List<VideoDetail> feed = new ArrayList<>();
        PageCacheManager.getInstance().getFeedModel().getItems().forEach(m -> feed.add(m.getVideoDetail()));
        int position = intent.getIntExtra("position", -1);
        VideoDetail tapped = feed.get(position);
        assertTrue(tapped.playUrl.startsWith(server));

        main.pause().stop();
        ActivityController<VideoPlayActivity> detail = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        DetailListFragment list = detailList(detail.get());
        assertPlaying(list, tapped);
        View page = list.currentDetailFragment().getView();
        // The cover gives way once the first frame is rendered.
        assertTrue(Idle.until(() -> page.findViewById(R.id.video_cover).getVisibility() == View.INVISIBLE));

        ShadowMediaPlayer first = playerOf(tapped);
        ViewPager pager = page.getRootView().findViewById(R.id.vertical_viewpager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertPlaying(list, feed.get(position + 1));
        assertEquals(ShadowMediaPlayer.State.PAUSED, first.getState());

        // Leaving the app with Home pauses the video for good; back in front it plays on.
        detail.pause().stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerOf(feed.get(position + 1)).getState());
        detail.restart().start().resume();
        assertPlaying(list, feed.get(position + 1));

        // Swiping back to the video left starts it over, in a new player.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        assertPlaying(list, tapped);
        assertNotSame(first, playerOf(tapped));
    }

    /** The current page shows the video's title and its player runs the video's play address. */
    private void assertPlaying(DetailListFragment list, VideoDetail video) {
        assertTrue(Idle.until(() -> {
            VideoPlayDetailFragment current = list.currentDetailFragment();
            if (current == null || current.getView() == null) {
                return false;
            }
            PlayerHost.giveSurfaces(current.getView());
            ShadowMediaPlayer player = playerOf(video);
            return player != null && player.getState() == ShadowMediaPlayer.State.STARTED;
        }));
        TextView title = list.currentDetailFragment().getView().findViewById(R.id.tv_video_title);
        assertEquals(video.title, title.getText().toString());
    }

    /** The video's latest player. */
    private ShadowMediaPlayer playerOf(VideoDetail video) {
        ShadowMediaPlayer latest = null;
        for (ShadowMediaPlayer player : players) {
            if (DataSource.toDataSource(video.playUrl).equals(player.getDataSource())) {
                latest = player;
            }
        }
        return latest;
    }

    private static DetailListFragment detailList(VideoPlayActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DetailListFragment) {
                return (DetailListFragment) fragment;
            }
        }
        throw new AssertionError("no detail list");
    }
}
