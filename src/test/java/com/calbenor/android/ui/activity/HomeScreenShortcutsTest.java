/*
 * Runs the splash into MainActivity so that the app's first foreground happens, then waits until
 * ShortcutManager holds two dynamic shortcuts and checks each one's target and extras. It then
 * drives ShortcutSettingActivity. Turning the player off sends one uninstall broadcast; a tap
 * within 1.5 s is ignored; a later tap sends an install. The recorder choice is stored, so a fresh
 * screen reads it back. Broadcast positions are counted from the number already sent before the
 * first tap.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;

import com.alibaba.vaka.video.R;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.ShortcutHelper;
import com.calbenor.android.detail.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * The first foreground installs the player and recorder shortcuts; the shortcut settings
 * screen turns one off and on again through the launcher broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class HomeScreenShortcutsTest {

    @Test
    public void firstLaunchInstallsShortcutsAndSettingsToggleThem() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // MainActivity is built from the intent the splash started, so it launches the way the
        // splash would launch it.
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();

        ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
        // Polls because the shortcuts are not yet present right after setup.
        assertTrue(Idle.until(() -> shortcutManager.getDynamicShortcuts().size() == 2));
        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        // The test does not rely on the list's order: it picks the shortcut whose id is
        // video_player and takes the other as the recorder.
        ShortcutInfo player = shortcuts.get(0).getId().equals("video_player") ? shortcuts.get(0) : shortcuts.get(1);
        ShortcutInfo recorder = player == shortcuts.get(0) ? shortcuts.get(1) : shortcuts.get(0);
        assertEquals("video_recorder", recorder.getId());
        assertEquals(VideoPlayActivity.class.getName(), player.getIntent().getComponent().getClassName());
        assertEquals("shortcut_player", player.getIntent().getStringExtra("entrance"));
        // The player shortcut passes data_type 0, the same value a feed deep link produces.
        assertEquals(0, player.getIntent().getIntExtra("data_type", -1));
        assertEquals(VideoRecordActivity.class.getName(), recorder.getIntent().getComponent().getClassName());
        assertEquals(app.getString(com.calbenor.base.R.string.video_recorder), recorder.getShortLabel().toString());

        // The settings screen shows both as enabled; turning the player off sends the uninstall
        // broadcast and keeps the choice.
        ShortcutSettingActivity settings = Robolectric.buildActivity(ShortcutSettingActivity.class).setup().get();
        // These rows report their on state through isSelected, not through a checked state.
        assertTrue(settings.findViewById(R.id.cb_video_recorder).isSelected());
        assertTrue(settings.findViewById(R.id.cb_video_palyer).isSelected());
        // The baseline count, because earlier steps may already have sent broadcasts; every later
        // index is taken relative to it.
        int sent = Shadows.shadowOf(app).getBroadcastIntents().size();
        settings.findViewById(R.id.cb_video_palyer).performClick();
        assertFalse(settings.findViewById(R.id.cb_video_palyer).isSelected());
        assertFalse(ShortcutHelper.isPlayerShortcutEnabled());
        List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(sent + 1, broadcasts.size());
        Intent uninstall = broadcasts.get(sent);
        assertEquals(ShortcutHelper.uninstallAction, uninstall.getAction());
        // The uninstall broadcast carries the shortcut's target intent under
        // EXTRA_SHORTCUT_INTENT, and that target must be the player.
        Intent target = uninstall.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(VideoPlayActivity.class.getName(), target.getComponent().getClassName());

        // A second tap within 1.5 s is ignored; a later one turns it back on.
        settings.findViewById(R.id.cb_video_palyer).performClick();
        // Still only one new broadcast, so the quick second tap was dropped.
        assertEquals(sent + 1, Shadows.shadowOf(app).getBroadcastIntents().size());
        // 1600 ms is 100 ms past the 1.5 s window, so the next tap counts.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        settings.findViewById(R.id.cb_video_palyer).performClick();
        assertTrue(ShortcutHelper.isPlayerShortcutEnabled());
        // The install lands at sent + 1 because the uninstall sits at index sent.
        assertEquals(ShortcutHelper.installAction, Shadows.shadowOf(app).getBroadcastIntents().get(sent + 1).getAction());

        // The recorder switch is remembered by a fresh screen.
        settings.findViewById(R.id.cb_video_recorder).performClick();
        ShortcutSettingActivity reopened = Robolectric.buildActivity(ShortcutSettingActivity.class).setup().get();
        assertFalse(reopened.findViewById(R.id.cb_video_recorder).isSelected());
        // The player switch stays on, as the earlier re-enable left it.
        assertTrue(reopened.findViewById(R.id.cb_video_palyer).isSelected());
    }
}
