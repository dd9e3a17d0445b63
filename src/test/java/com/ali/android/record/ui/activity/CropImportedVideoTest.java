/*
 * Opens VideoCropActivity as the album would, first on a 20 s clip and then on a 2 s one, and
 * reads the span label after each drag of the range bar. The clip helper registers both a
 * MediaMetadataRetriever duration and a MediaExtractor video track for the same path, so either
 * reader the app uses finds the clip. The 20 s clip is confirmed and only the progress dialog is
 * checked; the 2 s clip is expected to be turned away at once.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.utils.ActivityNavigator;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The crop screen for an album video keeps a span of 3 to 15 s. Cropping is a re-encode whose
 * encoder takes its frames from an EGL surface, which gets none here, so it never finishes and the
 * editor is not reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class CropImportedVideoTest {

    @Test
    public void spanIsKeptBetweenThreeAndFifteenSeconds() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // 20 s is over the 15 s limit, 2 s under the 3 s minimum.
        String trip = clip(app, "trip.mp4", 20000);
        String blink = clip(app, "blink.mp4", 2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // As VideoAlbumFragment hands a long video on, with the recorder's topic and music.
        MusicInfo music = new MusicInfo();
        music.id = 1;
        music.title = "Summer Beat";
        ActivityNavigator.startVideoCrop(main, trip, music, "bgm_hot", "#dance", null, null, 3);
        VideoCropActivity crop = Robolectric.buildActivity(VideoCropActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView span = crop.findViewById(R.id.ugc_crop_time_text);
        // The span opens at the longest allowed, 15 s.
        assertEquals("the first 15 s of 20", "15.0s", span.getText().toString());
        View range = ((ViewGroup) crop.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
        // The thumbs are taken as 12 dp, converted to pixels, and the track is what lies between
        // them; at density 1 a 1080 px bar leaves 1080 - 24 = 1056 px.
        float thumb = 12 * app.getResources().getDisplayMetrics().density;
        float track = range.getWidth() - 2 * thumb;
        // From the left thumb's centre to a third along the track; the expected 10.0s means a
        // third of the track took 5 s off the 15 s span.
        Clips.drag(range, thumb / 2, thumb + track / 3);
        assertEquals("start moved to 5 s", "10.0s", span.getText().toString());
        // The right thumb, centred at thumb + track + thumb / 2, is dragged onto the track's left
        // end, past the start; the span stops at the 3 s minimum rather than shrinking to zero.
        Clips.drag(range, thumb + track + thumb / 2, thumb);
        assertEquals("never under 3 s", "3.0s", span.getText().toString());

        crop.findViewById(R.id.ugc_album_crop_confirm).performClick();
        // The progress dialog stays up because the re-encode gets no frames here, and no editor is
        // started.
        assertTrue("cropping", ShadowDialog.getLatestDialog().isShowing());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // Without music, topic or extras, as for a plain album pick.
        ActivityNavigator.startVideoCrop(main, blink, null, null, null, null, null, 3);
        VideoCropActivity tooShort = Robolectric.buildActivity(VideoCropActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        // 2 s is under the 3 s minimum, so the screen closes at once and shows the too-short
        // toast.
        assertTrue(tooShort.isFinishing());
        assertEquals(app.getString(R.string.ugc_album_select_too_short_tips), ShadowToast.getTextOfLatestToast());
    }

    private static String clip(Application app, String name, long durationMs) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 360, 640);
        // KEY_DURATION is in microseconds, so 20000 ms becomes 20,000,000.
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        // A single four-byte sample as the track's data.
        ShadowMediaExtractor.addTrack(source, format, new byte[]{0, 0, 1, 9});
        return file.getPath();
    }
}
