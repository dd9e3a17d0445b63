package com.ali.android.record.magic;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.ui.activity.VideoRecordActivity;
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
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * H2: the recorder's magic button opens the effect board, which lists the server's magic effects.
 * The server replacement's catalogue is empty (the effect packages are engine scenes), so the board
 * says there is nothing to show; no effect reaches the engine, whose face detector licence is
 * refused here anyway.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class MagicEffectTest {

    @Test
    public void magicBoardShowsTheServersCatalogue() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.alibaba.vaka.video.R.id.ivNavRecord).performClick();
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        recorder.findViewById(R.id.record_video).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        recorder.findViewById(R.id.record_magic).performClick();
        View board = recorder.findViewById(R.id.rv_magics);
        TextView status = recorder.findViewById(R.id.tv_error);
        assertTrue("board answered", Idle.until(() -> status != null && status.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.g_data_error), status.getText().toString());
        assertEquals(View.GONE, board.getVisibility());
    }
}
