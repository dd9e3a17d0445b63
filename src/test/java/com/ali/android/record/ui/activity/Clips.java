/*
 * Test helpers shared by the editing tests. clip makes a three-byte file and registers its
 * metadata with ShadowMediaMetadataRetriever under the file's path; openEditorOnRecording starts
 * VideoEditActivity through the recorder's navigator and builds it from the recorded intent; drag
 * feeds a view a down, move and up sequence. The clip's length and size come only from the
 * registered metadata, never from its bytes.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.utils.ActivityNavigator;
import com.calbenor.android.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Clips for the editing tests: a file in the app's storage whose length and 360 x 640 size
 * Robolectric's MediaMetadataRetriever reports, since the host decodes no video.
 */
final class Clips {
    private Clips() {
    }

    static File clip(String name, long durationMs) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The shadow looks metadata up by data source, so the entries are keyed by the same path
        // the app is later given.
        DataSource source = DataSource.toDataSource(video.getPath());
        // The duration is a string of milliseconds, the form
        // MediaMetadataRetriever.extractMetadata returns.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        return video;
    }

    /** Opens the editor on a recorded clip the way the recorder hands it on. */
    static VideoEditActivity openEditorOnRecording(File video) {
        // MainActivity serves only as the Context that starts the editor; the navigator's intent
        // is then taken from the shadow application and built into a set-up activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordInfo recorded = new RecordInfo();
        recorded.draftName = "record";
        ActivityNavigator.startVideoEditWithDraft(main, video.getPath(), recorded, null, null, 1);
        return Robolectric.buildActivity(VideoEditActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** A finger drag across the view at half its height. */
    static void drag(View view, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // All three events share the down time t and are 10 ms apart; the move and the up are both
        // at toX, so the view sees the finger end there.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
