/*
 * Drives the hidden gesture on AboutUsActivity and then the controls of DebugActivity. Logo taps
 * are counted; a toast appears once enough have been made, and a version tap within the time
 * window then starts DebugActivity. The captured intent builds the debug screen. Its server
 * button, debug box, density box and resolution row each change a global setting, which the test
 * reads back.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.android.record.utils.VideoSizeUtil;
import com.alibaba.vaka.video.R;
import com.calbenor.android.LocalServer;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Quick logo taps then a version tap on About open the debug screen, whose switches change
 * the server, the debug flag, the density overlay and the fixed bitrate.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSwitchesTest {

    @Test
    public void hiddenTapsOpenDebugScreenAndItsSwitchesApply() throws Exception {
        LocalServer.use();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Idles the main looper for a second so that startup work already posted has run before
        // the taps are counted.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The first tap only starts the count; five quick ones after it are not enough.
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.ivApp).performClick();
        }
        about.findViewById(R.id.appVersion).performClick();
        // Null means no activity was started.
        assertNull(Shadows.shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.ivApp).performClick();
        assertEquals("Debug view about to be opened!", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.appVersion).performClick();
        // The intent is kept so DebugActivity can be built from it below.
        Intent debugIntent = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debugIntent.getComponent().getClassName());
        // The version tap must come within 3 s of the last logo tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after the last logo tap the window has closed, so the same version tap now
        // starts nothing.
        about.findViewById(R.id.appVersion).performClick();
        assertNull(Shadows.shadowOf(about).getNextStartedActivity());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, debugIntent).setup().get();
        Button server = debug.findViewById(R.id.btn_server);
        assertEquals("Current is test server, click to change", server.getText().toString());
        // Each tap flips between the online and the test server, so two taps bring it back to
        // where it started.
        server.performClick();
        assertTrue(ServerUrls.isServerOnline());
        assertEquals("https://primary.example/gateway/settings/v1/config", ServerUrls.getSettingsUrl());
        assertEquals("change to online server, need reboot", server.getText().toString());
        server.performClick();
        assertFalse(ServerUrls.isServerOnline());
        // use() is called here only for its return value, the local server's base URL, which the
        // settings URL is built on again.
        assertEquals(LocalServer.use() + "/gateway/settings/v1/config", ServerUrls.getSettingsUrl());

        CheckBox debugBox = debug.findViewById(R.id.cb_debug);
        assertFalse(debugBox.isChecked());
        // One tap sets both the in-memory debug flag and the stored is_debug preference.
        debugBox.performClick();
        assertTrue(AppHolder.isDebug());
        assertTrue(SharedPrefsUtils.getBoolean2("is_debug", false));
        assertEquals("The switch is successful. Please restart the APP!", ShadowToast.getTextOfLatestToast());

        debug.findViewById(R.id.cb_show_density).performClick();
        assertTrue(RunTime.getBoolean("debug_show_video_density", false));

        SeekBar bitrate = debug.findViewById(R.id.sb_max_bitrate);
        // The bitrate slider stays disabled until the resolution row turns fixed bitrate on.
        assertFalse(bitrate.isEnabled());
        debug.findViewById(R.id.tv_screen_resolution).performClick();
        assertTrue(VideoSizeUtil.isUseFixedBitrate());
        assertTrue(bitrate.isEnabled());
        // The progress value is used unchanged: 8000 becomes the fixed bitrate and the label text
        // "8000".
        bitrate.setProgress(8000);
        assertEquals(8000, VideoSizeUtil.getFixedBitrate());
        assertEquals("8000", ((TextView) debug.findViewById(R.id.tv_max_bitrate_value)).getText().toString());
    }
}
