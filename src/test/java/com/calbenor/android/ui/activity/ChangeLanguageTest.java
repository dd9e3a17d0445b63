package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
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
 * K2: choosing Arabic in the language screen applies the locale, closes every screen and reopens
 * the main screen right-to-left.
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        Navigation.openSettings(main, null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.me_settings_language).performClick();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();

        ListView list = language.findViewById(R.id.language_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("en", LanguageManager.getInstance().getCurrentLanguageCode());
        View arabicRow = list.getAdapter().getView(1, null, list);
        list.performItemClick(arabicRow, 1, 1);

        assertEquals("ar", LanguageManager.getInstance().getCurrentLanguageCode());
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals("ar", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Kept where the next start reads it (MageApp.attachBaseContext).
        assertEquals("ar", SharedPrefsUtils.getString2(RunTime.KEY_LANGUAGE_USER, null));

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertTrue(language.isFinishing());
        Intent reopen = Shadows.shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        MainActivity newMain = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        assertEquals("ar", newMain.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, newMain.getResources().getConfiguration().getLayoutDirection());
        assertTrue(LanguageManager.getInstance().isRtl());
    }
}
