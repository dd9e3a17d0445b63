/*
 * Puts a 3 KiB file in the video cache, opens settings as a guest and exercises the screen in
 * order: the cache size, the rows hidden from guests, the auto-play switch and its stored value,
 * cache clearing, and the intent each row starts through clickAndNext. A second screen built from
 * the same intent at the end shows that the switch is read back from RunTime storage.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.webview.activity.WebViewActivity;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The settings screen keeps the auto-play switch, clears the video cache and opens the screen
 * or page behind each row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsKeepSwitchClearCacheAndOpenEachRow() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        File cached = new File(AppStorage.getInstance().getVideoDir(), "cached.mp4");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3 × 1024 = 3072 bytes, shown below as 3.00KB: a 1024 base with two decimals.
            out.write(new byte[3 * 1024]);
        }

        Navigation.openSettings(app, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        TextView size = settings.findViewById(R.id.me_settings_clean_cache_size);
        // The size is filled in after the screen starts, so the test waits for the text.
        assertTrue(Idle.until(() -> size.getText().toString().equals("3.00KB")));
        // A guest sees neither the privacy row nor the logout button.
        assertEquals(View.GONE, settings.findViewById(R.id.me_setting_privacy).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());

        CompoundButton autoPlay = settings.findViewById(R.id.me_settings_auto_switcher);
        // Checked on a fresh install, which matches the true default used in the check below.
        assertTrue(autoPlay.isChecked());
        autoPlay.performClick();
        // The default passed here is true, so false can only come from the value the switch
        // stored.
        assertFalse(RunTime.getBoolean(RunTime.KEY_IS_VIDEO_DETAIL_AUTO_PLAY, true));

        settings.findViewById(R.id.me_settings_clean_cache_container).performClick();
        TextView toast = settings.findViewById(R.id.me_settings_toast_text);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.me_settings_toast_container).getVisibility());
        // The toast appears at once with the size measured before clearing, while the file's
        // removal is awaited below.
        assertEquals("3.00KB " + app.getString(com.calbenor.base.R.string.settings_clean_cache_done), toast.getText().toString());
        // An empty cache is shown as 0B, without decimals.
        assertTrue(Idle.until(() -> !cached.exists() && size.getText().toString().equals("0B")));

        assertEquals(LanguageActivity.class.getName(), clickAndNext(settings, R.id.me_settings_language).getComponent().getClassName());
        assertEquals(ShortcutSettingActivity.class.getName(), clickAndNext(settings, R.id.rl_setting_shortcut).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), clickAndNext(settings, R.id.me_settings_about_us_container).getComponent().getClassName());
        assertEquals(ContactsActivity.class.getName(), clickAndNext(settings, R.id.me_settings_friends_container).getComponent().getClassName());
        Intent feedback = clickAndNext(settings, R.id.me_settings_feedback_container);
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("url").startsWith("https://feedback.vendor.example/feedback/feedback/index?"));
        Intent facebook = clickAndNext(settings, R.id.me_settings_facebook_container);
        // A view action on an https address, left to whatever app handles it rather than an app
        // screen.
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https", facebook.getData().getScheme());
        // Without the store app the rate row opens the store page in a browser.
        Intent rate = clickAndNext(settings, R.id.me_settings_gp_rate_container);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());

        // A new settings screen shows the stored switch.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertFalse(((CompoundButton) reopened.findViewById(R.id.me_settings_auto_switcher)).isChecked());
    }

    /**
     * Returns null when the click started nothing, so a caller then fails on the null intent.
     */
    private static Intent clickAndNext(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        return Shadows.shadowOf(settings).getNextStartedActivity();
    }
}
