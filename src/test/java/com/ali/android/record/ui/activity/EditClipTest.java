/*
 * Walks three editor sessions started through ActivityNavigator. An imported clip gets a filter,
 * music picked in VideoMusicActivity and a volume drag, and the RecordInfo in its post intent is
 * checked; a clip recorded over music gets its slider dragged and its post intent checked; a third
 * editor is opened and destroyed while live "MagicSeekThread" threads are counted. The helpers
 * give views a 1080 x 1920 layout so lists have children, tap a SeekBar at a fraction of its
 * width, and advance the main looper past the editor's click window between taps.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.utils.ActivityNavigator;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An imported clip in the editor gets a filter, new background music from the server's list
 * and a lower music volume; the post screen is started with all three. A clip recorded over music
 * gets the volume of its own sound. Stickers are placed in PlaceStickerTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class EditClipTest {

    @Test
    public void filterMusicAndVolumeReachThePostScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports 10000 ms and a preparation delay of 0, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        File video = Clips.clip("album.mp4", 8000);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As VideoCropActivity.openEditor hands an imported clip on.
        RecordInfo imported = new RecordInfo();
        imported.draftName = "album";
        imported.beautyEnabled = true;
        ActivityNavigator.startVideoEdit(main, video.getPath(), imported, null, 1);
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();

        edit.findViewById(R.id.edit_btn_filter).performClick();
        RecyclerView filters = edit.findViewById(R.id.recyclerViewFilter);
        // Without a layout pass the RecyclerView has no child views and getChildAt(2) would return
        // null.
        layout(filters);
        // The third filter item, expected back as filterId 2 in the post intent.
        filters.getChildAt(2).performClick();

        pastClickDebounce();
        edit.findViewById(R.id.tv_change_music).performClick();
        Intent pick = Shadows.shadowOf(app).getNextStartedActivity();
        // The picker's cap is the clip's 8000 ms length.
        assertEquals("picker bounded by the clip length", 8000, pick.getLongExtra("music_max_record_time", 0));
        VideoMusicActivity picker = Robolectric.buildActivity(VideoMusicActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.ugc_music_list);
        assertTrue(Idle.until(() -> list.getAdapter().getItemCount() > 1));
        layout(list);
        list.getChildAt(1).performClick();
        // "use" is refused until the track is downloaded.
        assertTrue(Idle.until(() -> {
            // Laid out again on every poll, so the row is taken from the list as it stands at that
            // moment.
            layout(list);
            list.getChildAt(1).findViewById(R.id.ugc_music_add_btn).performClick();
            return picker.isFinishing();
        }));
        // Hands the picker's result to the editor's onActivityResult together with the original
        // pick intent.
        Shadows.shadowOf(edit).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        assertEquals("Desert Wind", ((TextView) edit.findViewById(R.id.ugc_record_music_title)).getText().toString());

        pastClickDebounce();
        edit.findViewById(R.id.edit_btn_music).performClick();
        // Laid out from the decor view so the music panel's sliders have a width for drag to use.
        layout(edit.getWindow().getDecorView());
        SeekBar musicVolume = edit.findViewById(R.id.ugc_edit_music_weight);
        assertTrue("music volume unlocked by the new music", musicVolume.isEnabled());
        // A tap at 30 % of the width; the post intent must carry the resulting progress divided by
        // 100, e.g. 30 gives 0.30, below 1.
        drag(musicVolume, 0.3f);
        // Back leaves the music panel; the same editor is used again below.
        edit.onBackPressed();

        pastClickDebounce();
        edit.findViewById(R.id.ll_post).performClick();
        Intent post = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPostActivity.class.getName(), post.getComponent().getClassName());
        RecordInfo info = post.getParcelableExtra("record_video");
        // The third filter item from above.
        assertEquals(2, info.filterId);
        assertEquals("Desert Wind", info.stickerPath);
        assertEquals(2, info.cropIndex);
        assertTrue(new File(info.musicPath).isFile());
        // The music's length is expected to equal the clip's 8000 ms.
        assertEquals("music cut to the clip", 8000, info.updateTime);
        // Slider progress over 100 within 0.001, e.g. 30 / 100 = 0.3.
        assertEquals(musicVolume.getProgress() / 100f, info.musicVolume, 0.001f);
        assertTrue(info.musicVolume < 1f);
        assertEquals(8000, info.draftId);

        // A clip recorded over music has the music in its own sound: the music slider then sets
        // the clip's volume, and the original-sound slider is off.
        RecordInfo recorded = new RecordInfo();
        recorded.draftName = "record";
        recorded.reversed = true;
        recorded.stickerPath = "Summer Beat";
        recorded.cropIndex = 1;
        // Opened the way a recording is handed on, with the music title already in stickerPath.
        ActivityNavigator.startVideoEditWithDraft(main, video.getPath(), recorded, null, null, 1);
        VideoEditActivity withMusic = Robolectric.buildActivity(VideoEditActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Summer Beat", ((TextView) withMusic.findViewById(R.id.ugc_record_music_title)).getText().toString());
        withMusic.findViewById(R.id.edit_btn_music).performClick();
        layout(withMusic.getWindow().getDecorView());
        // For a clip recorded over music the original-sound slider is disabled.
        assertFalse(((SeekBar) withMusic.findViewById(R.id.edit_original_weight)).isEnabled());
        SeekBar soundOfClip = withMusic.findViewById(R.id.ugc_edit_music_weight);
        drag(soundOfClip, 0.5f);
        withMusic.onBackPressed();
        pastClickDebounce();
        withMusic.findViewById(R.id.ll_post).performClick();
        RecordInfo recordedInfo = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra("record_video");
        // Here the slider's progress / 100 lands in speed; a drag to the middle must give a value
        // strictly between 0 and 1.
        assertEquals(soundOfClip.getProgress() / 100f, recordedInfo.speed, 0.001f);
        assertTrue(recordedInfo.speed > 0 && recordedInfo.speed < 1);
        assertEquals("Summer Beat", recordedInfo.stickerPath);

        // Closing an editor ends the thread its player view seeks on.
        long open = seekThreads();
        ActivityNavigator.startVideoEditWithDraft(main, video.getPath(), new RecordInfo(), null, null, 1);
        ActivityController<VideoEditActivity> closed = Robolectric.buildActivity(VideoEditActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(seekThreads() > open);
        // Runs the editor down through pause, stop and destroy; the thread may end a little later,
        // so the count is polled rather than read once.
        closed.pause().stop().destroy();
        assertTrue("no thread left per editor", Idle.until(() -> seekThreads() <= open));
    }

    private static long seekThreads() {
        // Matches by name over every thread in the JVM, so any live thread called
        // "MagicSeekThread" counts.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "MagicSeekThread".equals(t.getName())).count();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Exact specs force 1080 x 1920 whatever size the view asks for.
        view.layout(0, 0, 1080, 1920);
    }

    private static void drag(SeekBar bar, float fraction) {
        long t = android.os.SystemClock.uptimeMillis();
        // onTouchEvent is called directly, skipping any touch listener; down and up at the same x
        // make the bar jump there, and y = 1 keeps the touch inside it.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, 1, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 1, 0));
    }

    /** The editor drops clicks closer than 500 ms apart. */
    private static void pastClickDebounce() {
        // 600 ms is just over the 500 ms window, so the next click is accepted; main-thread work
        // due in that time also runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
