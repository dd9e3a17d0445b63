/*
 * Opens the editor on a 6 s clip and its cut screen, then moves the range bar by dragging its
 * thumbs to points computed from the bar's width, checking the remaining-time label and the toasts
 * the cut button shows. After confirming, the cut screen's result is handed back to the editor by
 * hand, and the editor posts with the source path unchanged. The drag points assume 12 dp thumbs
 * at both ends of the bar's first child with the track between them, so a change to the thumb size
 * or layout moves every point.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cut screen opened from the editor takes a span out of the clip. Its rule keeps at least
 * 3 s; the cut itself is a re-encode (MediaCodec and EGL), which does not run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class TrimClipTest {

    @Test
    public void cutSpanIsBoundedAndTheEditorKnowsTheClipWasCut() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        File video = Clips.clip("recorded.mp4", 6000);
        VideoEditActivity edit = Clips.openEditorOnRecording(video);

        edit.findViewById(R.id.iv_video_cut).performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), open.getComponent().getClassName());
        VideoCutActivity cut = Robolectric.buildActivity(VideoCutActivity.class, open).setup().get();
        TextView left = cut.findViewById(R.id.ugc_cut_time_text);
        assertEquals("6 s less the first 1.5 s", "4.5s", left.getText().toString());
        View range = ((ViewGroup) cut.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
        float density = app.getResources().getDisplayMetrics().density;
        // A time t sits at thumb + track * t / 6000, and drags start half a thumb further so they
        // grab the end thumb: at density 1 on a 300 px bar, thumb is 12 and track 276, so the 1.5
        // s end thumb is grabbed at 12 + 69 + 6 = 87.
        float thumb = 12 * density;
        float track = range.getWidth() - 2 * thumb;
        // The end thumb of the 0-1.5 s span to the end of the clip: nothing would be left.
        Clips.drag(range, thumb + track / 4 + thumb / 2, range.getWidth() - 1);
        // With the span covering all 6 s, 0.0 s remains, below the minimum, so the cut is refused
        // with the too-short toast.
        assertEquals("0.0s", left.getText().toString());
        cut.findViewById(R.id.ugc_edit_cut).performClick();
        assertEquals(app.getString(R.string.ugc_cut_time_less_min), ShadowToast.getTextOfLatestToast());
        // Back to about 0-2.5 s, leaving 3.5 s.
        Clips.drag(range, thumb + track + thumb / 2, thumb + track * 2500 / 6000);
        assertEquals("3.5s", left.getText().toString());
        cut.findViewById(R.id.ugc_edit_cut).performClick();
        // The re-encode needs the video size from a prepared player (no surface here), then
        // MediaCodec and EGL: it stops at its first check.
        assertEquals(app.getString(R.string.lf_ugc_album_crop_error_size), ShadowToast.getTextOfLatestToast());
        // Nothing was cut, so a tap on undo, with only the source clip in the list, does nothing.
        View undo = cut.findViewById(R.id.ugc_edit_return);
        Clips.drag(undo, undo.getWidth() / 2f, undo.getWidth() / 2f);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(undo.isEnabled());

        // Confirm finishes the cut screen, and its result goes back to the editor with the intent
        // that opened it.
        cut.findViewById(R.id.ugc_album_crop_confirm).performClick();
        assertTrue(cut.isFinishing());
        Shadows.shadowOf(edit).receiveResult(open, Shadows.shadowOf(cut).getResultCode(), Shadows.shadowOf(cut).getResultIntent());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        edit.findViewById(R.id.ll_post).performClick();
        RecordInfo info = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra("record_video");
        // The stabilized field carries the cut flag to the post screen, while videoPath is still
        // the recording's own path because no re-encode ran.
        assertTrue("post screen told the clip was cut", info.stabilized);
        assertEquals(video.getPath(), info.videoPath);
    }
}
