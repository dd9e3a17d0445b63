package com.ali.android.record.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * I4: the effect screen opened from the editor returns "back in time"; the editor plays the clip
 * reversed and hands the effect to the post screen, which renders it at upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class TimeEffectTest {

    @Test
    public void reverseChosenOnTheEffectScreenReachesThePostScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getFilesDir(), "recorded.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordInfo recorded = new RecordInfo();
        recorded.draftName = "record";
        ActivityNavigator.startVideoEditWithDraft(main, video.getPath(), recorded, null, null, 1);
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();

        edit.findViewById(R.id.edit_btn_effect).performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEffectActivity.class.getName(), open.getComponent().getClassName());
        VideoEffectActivity effect = Robolectric.buildActivity(VideoEffectActivity.class, open).setup().get();
        effect.findViewById(R.id.ugc_edit_effect_backintime).performClick();
        effect.findViewById(R.id.ugc_edit_effect_next).performClick();
        assertTrue(effect.isFinishing());
        Shadows.shadowOf(edit).receiveResult(open, Shadows.shadowOf(effect).getResultCode(), Shadows.shadowOf(effect).getResultIntent());

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        edit.findViewById(R.id.ll_post).performClick();
        Intent post = Shadows.shadowOf(app).getNextStartedActivity();
        VideoEffectInfo effectInfo = post.getParcelableExtra("video_effect_info");
        assertTrue(effectInfo.mirrored);
        assertTrue(effectInfo.reversedEffect);
        RecordInfo info = post.getParcelableExtra("record_video");
        assertEquals(2, info.privacyLevel);
        assertEquals("BackInTime", info.shareImagePath);
        assertEquals("2", info.shareChannel);
    }
}
