/*
 * Seeds the recorder's saved state in shared preferences, then drives the main screen, the restore
 * dialog, the recorder and the editor through Robolectric, idling the main looper or polling with
 * Idle.until wherever work is posted. The torch check opens and releases the CameraHolder
 * singleton directly, on a camera the test registers with ShadowCamera. The expected duration and
 * the deleted file follow from the three seeded clips and their running gap list.
 */
package com.ali.android.record.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.RecordVideoInfo;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.base.util.SharedPrefsUtils;
import com.garbeto.media.camera.CameraHolder;
import com.garbeto.media.facade.record.VideoClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An unfinished multi-clip recording is offered again on the main screen, reopened in the
 * recorder, its last clip deleted, and the rest combined and handed to the editor. No camera frame
 * reaches the recorder here (no GL surface, so the camera never opens): the clips are files the
 * recorder left, whose samples Robolectric's MediaExtractor serves.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class RecordVideoTest {

    @Test
    public void restoredClipsAreTrimmedAndCombinedForTheEditor() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoInfo saved = new RecordVideoInfo();
        saved.videoClips = new ArrayList<>();
        // Three clips of 1500, 2000 and 2500 ms; each file gets one byte so it exists and can be
        // deleted later.
        for (long duration : new long[]{1500, 2000, 2500}) {
            VideoClip clip = new VideoClip();
            clip.duration = duration;
            clip.filePath = new File(app.getFilesDir(), "clip" + duration + ".mp4").getPath();
            try (FileOutputStream out = new FileOutputStream(clip.filePath)) {
                out.write(1);
            }
            // Registers one video track per path; the sample's last byte comes from the duration,
            // so the three clips' samples differ.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.filePath),
                    MediaFormat.createVideoFormat("video/avc", 360, 640), new byte[]{0, 0, 1, (byte) duration});
            saved.videoClips.add(clip);
        }
        // Running ends of the clips: 1500, 1500 + 2000 = 3500, 3500 + 2500 = 6000.
        saved.gapList = Arrays.asList(1500L, 3500L, 6000L);
        saved.topicTitle = "sunrise";
        saved.speed = 1f;
        // Written before MainActivity is built, so it finds them when it starts.
        SharedPrefsUtils.putInt("pre_key_record_state", 1);
        SharedPrefsUtils.putString("pre_key_record_info", RecordVideoInfo.toJson(saved));
        SharedPrefsUtils.putInt("pre_key_last_camera", 0);

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog restore = null;
        // Scans every dialog shown so far for an AlertDialog whose message is the restore tips
        // string; the last match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(com.calbenor.base.R.string.ugc_restore_record_tips)
                    .equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
                restore = (AlertDialog) dialog;
            }
        }
        assertNotNull("restore offered", restore);
        restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted before the started activity is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), open.getComponent().getClassName());

        // Built from the exact intent the main screen started, so the recorder sees the restored
        // record.
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, open).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tabs hidden while clips exist", View.GONE, recorder.findViewById(R.id.bottom_container).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.record_delete_btn).getVisibility());

        // The light button turns the back camera's torch on, kept until the camera opens, and off.
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Registers camera 0 so CameraHolder has a camera to open.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The assertions read the flash mode from this object, relying on the holder's camera
        // sharing it in this shadow.
        Camera.Parameters flash = Camera.open(0).getParameters();
        Shadows.shadowOf(flash).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // With no camera open this click only flips the holder's torch flag; openCamera then
        // applies the torch while configuring.
        recorder.findViewById(R.id.record_open_light).performClick();
        CameraHolder.getInstance().openCamera();
        assertEquals("torch on", Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
        // This click finds the camera open and writes the off mode at once.
        recorder.findViewById(R.id.record_open_light).performClick();
        assertEquals("torch off", Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        // Released so the singleton carries no open camera into the rest of the test.
        CameraHolder.getInstance().releaseCamera();

        recorder.findViewById(R.id.record_delete_btn).performClick();
        // Confirms the deletion in the dialog the delete button shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        File last = new File(saved.videoClips.get(2).filePath);
        assertTrue("last clip deleted", Idle.until(() -> !last.exists()));
        // Left are 1500 + 2000 = 3500 ms, shown as "03:50".
        assertEquals("03:50", ((TextView) recorder.findViewById(R.id.ugc_record_duration)).getText().toString());

        recorder.findViewById(R.id.record_complete_btn).performClick();
        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] edit = new Intent[1];
        assertTrue("editor opened", Idle.until(() -> (edit[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(VideoEditActivity.class.getName(), edit[0].getComponent().getClassName());
        File combined = new File(edit[0].getStringExtra("localPath"));
        assertTrue("combined file written", combined.length() > 0);
        RecordInfo info = edit[0].getParcelableExtra("record_video");
        // The seeded topic title comes back in effectPath.
        assertEquals("sunrise", info.effectPath);
        assertEquals("record", info.draftName);
        // The editor stays open when set up with this intent.
        assertFalse(Robolectric.buildActivity(VideoEditActivity.class, edit[0]).setup().get().isFinishing());
    }
}
