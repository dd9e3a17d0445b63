/*
 * Runs the cover flow end to end on a clip whose registered frames are blue before 4 s and red
 * from then on. The editor sends it to the post screen, whose cover tap opens VideoCoverActivity;
 * there the frame picker is dragged to the end, a text style is picked and typed, and the result
 * intent is fed back into the post screen. cornerColor sorts the cover's pixel into red, blue or
 * neither, so each wait can poll until the cover turns the expected colour.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;

import com.ali.android.R;
import com.ali.android.record.bean.bubble.BubbleState;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the post screen the cover screen picks a later frame and adds cover text; the post
 * screen shows the new cover. The frames are the ones
 * Robolectric's MediaMetadataRetriever serves for the clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class CoverTest {

    @Test
    public void pickedFrameAndTextBecomeTheCover() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        File video = Clips.clip("recorded.mp4", 8000);
        DataSource source = DataSource.toDataSource(video.getPath());
        // The first half of the clip is blue, the second red.
        Bitmap blue = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        Bitmap red = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // One frame per millisecond, 8001 in all with the inclusive bound, so any time the picker
        // asks for has a frame; addFrame takes microseconds, like getFrameAtTime, hence ms * 1000.
        for (long ms = 0; ms <= 8000; ms++) {
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, ms < 4000 ? blue : red);
        }
        VideoEditActivity edit = Clips.openEditorOnRecording(video);
        edit.findViewById(R.id.ll_post).performClick();
        VideoPostActivity post = Robolectric.buildActivity(VideoPostActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();

        ImageView firstCover = post.findViewById(R.id.iv_cover);
        // The post screen's first cover comes from the start of the clip, where the frames are
        // blue.
        assertTrue(Idle.until(() -> cornerColor(firstCover) == Color.BLUE));
        post.findViewById(R.id.iv_cover).performClick();
        // The intent is kept so that receiveResult can later pair the result with this request.
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCoverActivity.class.getName(), open.getComponent().getClassName());
        VideoCoverActivity cover = Robolectric.buildActivity(VideoCoverActivity.class, open).setup().get();
        // Drag the frame picker to the end of the clip.
        View indicator = cover.findViewById(R.id.chooseBg);
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up at x equal to the indicator's width put the picker at the clip's end.
        indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, indicator.getWidth(), 5, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, indicator.getWidth(), 5, 0));
        // The bubble's delete button is placed again on every layout pass, which asks for another
        // pass: from here on frames are drawn only when the test asks.
        ShadowChoreographer.setPaused(true);
        RecyclerView textStyles = cover.findViewById(R.id.coverTextBgList);
        // The item at position 1 opens the text input dialog read on the next line.
        textStyles.getChildAt(1).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.ugc_cover_input_msg)).setText("Sunny day");
        input.dismiss();
        cover.findViewById(R.id.ugc_album_crop_confirm).performClick();
        // Confirming makes the cover asynchronously; the activity finishing is the sign that its
        // result has been set.
        assertTrue("cover made", Idle.until(cover::isFinishing));
        Intent result = Shadows.shadowOf(cover).getResultIntent();
        long picked = result.getLongExtra("key_param_image_time", 0);
        // 4000 ms would already be red, since only frames below 4000 ms are blue, but the test
        // asks for a strictly later time.
        assertTrue("a frame from the second half", picked > 4000 && picked <= 8000);
        assertTrue(result.getBooleanExtra("key_param_pick_cover", false));
        assertEquals("Sunny day", ((BubbleState) result.getParcelableExtra("key_param_bubble_state")).bubbleText);

        // Delivers the cover screen's result code and intent to the post screen's
        // onActivityResult, as the framework would on return.
        Shadows.shadowOf(post).receiveResult(open, Shadows.shadowOf(cover).getResultCode(), result);
        ImageView coverView = post.findViewById(R.id.iv_cover);
        assertTrue("the picked red frame is the cover", Idle.until(() -> cornerColor(coverView) == Color.RED));
    }

    /** The post screen first shows the clip's first frame, in blue. */
    private static int cornerColor(ImageView view) {
        // No bitmap yet reads as 0, which matches neither colour, so Idle.until keeps waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        // Pixel (1, 1) stands for the whole image, as both test bitmaps are one solid colour; the
        // thresholds leave room for colour shifts from scaling.
        int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
        // Example: pure red (255, 0, 0) gives RED, pure blue (0, 0, 255) gives BLUE, and a mid
        // grey (128, 128, 128) gives 0.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
                : Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : 0;
    }
}
