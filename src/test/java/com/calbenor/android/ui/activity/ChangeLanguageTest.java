/*
 * Starts the app from the splash screen as a launcher would, reaches the main screen in English
 * and signs in, then switches to Arabic and back through chooseLanguage. After Arabic it checks
 * every place the choice lands: LanguageManager, the default locale, the application's
 * configuration, the stored preference, the RTL flag, a translated label and the window's layout
 * direction. chooseLanguage returns the rebuilt main screen, so the switch back starts from the
 * Arabic one.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Locale;

/**
 * Choosing Arabic in the language screen applies the locale, closes every screen and reopens
 * the main screen in Arabic, right-to-left; choosing English brings English back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ChangeLanguageTest {

    @Test
    public void choosingArabicRestartsScreensInArabic() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The main screen is built from the intent the splash screen started, not launched
        // directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("en", LanguageManager.getInstance().getCurrentLanguageCode());
        // The start's guest sign-in lands first, so it cannot replace the user logged in below.
        Idle.until(() -> UserManager.getCurrentUser() != null);
        // Logged in with a third-party account, the way UserLoginManager finishes a sign-in, so the tabs show.
        UploadFixtures.signIn("g-2001");

        // These assertions expect row 1 to be Arabic and row 0 English.
        MainActivity arabic = chooseLanguage(main, 1);
        assertEquals("ar", LanguageManager.getInstance().getCurrentLanguageCode());
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals("ar", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Kept where the next start reads it (MageApp.attachBaseContext).
        assertEquals("ar", SharedPrefsUtils.getString2(RunTime.KEY_LANGUAGE_USER, null));
        assertTrue(LanguageManager.getInstance().isRtl());
        assertEquals("الرئيسية", ((TextView) arabic.findViewById(R.id.bottom_bar_home_text)).getText().toString());
        // The views follow the configuration's direction only when the manifest supports RTL.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());

        MainActivity english = chooseLanguage(arabic, 0);
        assertEquals("Home", ((TextView) english.findViewById(R.id.bottom_bar_home_text)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getWindow().getDecorView().getLayoutDirection());
    }

    /** Me, Settings, Language, then the row at index; returns the main screen reopened after it. */
    private static MainActivity chooseLanguage(MainActivity main, int index) {
        main.findViewById(R.id.rl_bottom_bar_me).performClick();
        // Idling lets the Me tab finish showing before its settings icon is looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_settings).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.me_settings_language).performClick();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();

        ListView list = language.findViewById(R.id.language_list);
        assertEquals(2, list.getAdapter().getCount());
        // The row's view comes from the adapter and the position doubles as the id, as a real tap
        // on that row would pass.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);

        // The finishing and restart happen within 300 ms of the tap, so idling that long lets them
        // run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Every screen of the chain must be closing, not just the language one.
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertTrue(language.isFinishing());
        // The new main screen is started by the language screen, so its intent is read from there.
        Intent reopen = Shadows.shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
    }
}
