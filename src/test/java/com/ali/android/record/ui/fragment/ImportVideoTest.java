/*
 * Registers a content provider under MediaStore's authority that returns three fixed video rows,
 * writes small files at their paths, then opens the recorder from the main screen and switches to
 * its album tab. Once the grid shows three items, it is measured and laid out by hand so that its
 * children exist, and each child is tapped. The 2 s clip gets a too-short toast, the 20 s clip
 * starts the crop screen with its path, and the 8 s clip starts an import that shows a progress
 * dialog and opens no activity.
 */
package com.ali.android.record.ui.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.android.R;
import com.ali.android.record.ui.activity.VideoCropActivity;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.QueryOnlyProvider;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The recorder's album tab lists the phone's MP4 videos from MediaStore; a video longer than a
 * recording goes to the crop screen. The MediaStore here is a provider of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class ImportVideoTest {

    /** The phone's video table: clips of 20 s, 8 s and 2 s. */
    public static class Videos extends QueryOnlyProvider {
        /**
         * Set by the test before the provider is registered, because query builds every path from
         * it; a null dir would give paths starting with "null/".
         */
        static String dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the columns the app asks for, so each row must list its values in
            // that projection's order; MatrixCursor.addRow throws if a row's length differs from
            // the column count. Selection, arguments and sort order are ignored, so every query
            // returns all three rows in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{dir + "/trip.mp4", "trip.mp4", 200L, 1L, 20000});
            cursor.addRow(new Object[]{dir + "/cat.mp4", "cat.mp4", 100L, 2L, 8000});
            cursor.addRow(new Object[]{dir + "/blink.mp4", "blink.mp4", 50L, 3L, 2000});
            return cursor;
        }
    }

    @Test
    public void longAlbumVideoGoesToTheCropScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Videos.dir = app.getFilesDir().getPath();
        // The files only need to exist at the listed paths; their three bytes are not a playable
        // video.
        write(new File(Videos.dir, "trip.mp4"));
        write(new File(Videos.dir, "cat.mp4"));
        write(new File(Videos.dir, "blink.mp4"));
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries reach Videos
        // instead of a real media table.
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The record entry starts the recorder, and Robolectric records that intent; the recorder
        // is then built from it.
        main.findViewById(com.alibaba.vaka.video.R.id.ivNavRecord).performClick();
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        recorder.findViewById(R.id.record_local_album_text).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView grid = recorder.findViewById(R.id.recyclerView);
        // The adapter may not exist until the album load finishes, so it is null-checked inside
        // the wait.
        assertTrue("album listed", Idle.until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3));
        // Outside a window the grid creates no children until it is measured and laid out, so this
        // is done by hand at 1080 x 1920 before getChildAt is used.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);

        // Child 2 is the 2 s row, which is shorter than the app accepts.
        grid.getChildAt(2).performClick();
        assertEquals(app.getString(R.string.ugc_album_select_too_short_tips), ShadowToast.getTextOfLatestToast());
        // Lets the main looper run a second so the previous tap's posted work is done before the
        // next tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Child 0 is the 20 s row, which goes to the crop screen with its path in localPath.
        grid.getChildAt(0).performClick();
        Intent crop = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(new File(Videos.dir, "trip.mp4").getPath(), crop.getStringExtra("localPath"));

        // A clip within a recording's length is re-encoded at once. Its samples here are the ones
        // Robolectric's MediaExtractor serves; the encoder takes its frames from an EGL surface,
        // which gets none here, so the import never finishes and no editor opens.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // KEY_DURATION is in microseconds, so 8000000 matches the 8 s of the cat.mp4 row; the
        // track is added just before the tap that reads it.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 360, 640);
        format.setLong(MediaFormat.KEY_DURATION, 8000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Videos.dir + "/cat.mp4"), format, new byte[]{0, 0, 1, 9});
        grid.getChildAt(1).performClick();
        assertTrue("import in progress", ShadowDialog.getLatestDialog().isShowing());
        // The crop intent was already taken above, so null here means the import started no
        // further activity.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }
}
