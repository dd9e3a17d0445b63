/*
 * Opens the editor on a 6 s clip, follows its effect button to the effect screen, taps
 * back-in-time and then next, and hands that screen's result back to the editor, since Robolectric
 * does not pass results between activities it builds separately. After the editor settles, the
 * test taps post and reads the effect info and record info from the post intent.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The effect screen opened from the editor returns "back in time"; the editor plays the clip
 * reversed and hands the effect to the post screen, which renders it at upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class TimeEffectTest {

    @Test
    public void reverseChosenOnTheEffectScreenReachesThePostScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        File video = Clips.clip("recorded.mp4", 6000);
        VideoEditActivity edit = Clips.openEditorOnRecording(video);

        edit.findViewById(R.id.edit_btn_effect).performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEffectActivity.class.getName(), open.getComponent().getClassName());
        VideoEffectActivity effect = Robolectric.buildActivity(VideoEffectActivity.class, open).setup().get();
        effect.findViewById(R.id.ugc_edit_effect_backintime).performClick();
        effect.findViewById(R.id.ugc_edit_effect_next).performClick();
        assertTrue(effect.isFinishing());
        // The result is delivered with the same intent the editor started, which is how
        // Robolectric matches it to the editor's request code.
        Shadows.shadowOf(edit).receiveResult(open, Shadows.shadowOf(effect).getResultCode(), Shadows.shadowOf(effect).getResultIntent());

        // Advances the main looper by 600 ms so that work the editor posted, delayed or not, runs
        // before post is tapped.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        edit.findViewById(R.id.ll_post).performClick();
        Intent post = Shadows.shadowOf(app).getNextStartedActivity();
        // The effect info must have both mirrored and reversedEffect set for back-in-time.
        VideoEffectInfo effectInfo = post.getParcelableExtra("video_effect_info");
        assertTrue(effectInfo.mirrored);
        assertTrue(effectInfo.reversedEffect);
        RecordInfo info = post.getParcelableExtra("record_video");
        // privacyLevel 2, shareImagePath "BackInTime" and shareChannel "2" are the record info
        // values that carry the chosen effect to the post screen, as this test fixes them.
        assertEquals(2, info.privacyLevel);
        assertEquals("BackInTime", info.shareImagePath);
        assertEquals("2", info.shareChannel);
    }
}
