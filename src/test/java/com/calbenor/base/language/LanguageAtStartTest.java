/*
 * Simulates a restart with Arabic saved as the user's language. The locale wrapping and
 * LanguageManager.init run in the order the app starts them. The test then checks that the JVM
 * default locale, the manager's index and RTL flag, the application's configuration and the
 * feedback URL all follow the saved choice.
 */
package com.calbenor.base.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.base.util.FeedbackUrls;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * K2 at the next start: the language chosen before is applied before anything is shown
 * (MageApp.attachBaseContext), picked again by LanguageManager (LOCALE_INIT), and the pages that
 * depend on it follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageAtStartTest {

    @Test
    public void chosenLanguageIsAppliedAtTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        SharedPrefsUtils.putString(RunTime.KEY_LANGUAGE_USER, "ar");
        // English is made the default first, so Arabic afterwards can only come from the saved
        // choice.
        Locale.setDefault(Locale.ENGLISH);

        // Wrapping runs before the manager's init, the order used at app start.
        LocaleUtils.wrapContext(app);
        LanguageManager.getInstance().init(app);

        assertEquals("ar", Locale.getDefault().getLanguage());
        // The saved ar must resolve to index 1 of the manager's list.
        assertEquals(1, LanguageManager.getInstance().getCurrentIndex());
        assertTrue(LanguageManager.getInstance().isRtl());
        assertEquals("ar", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Uri feedback = Uri.parse(FeedbackUrls.getFeedbackUrl());
        assertEquals("/feedback/index/index", feedback.getPath());
        assertEquals("vaka_feedback_me_sa_zd", feedback.getQueryParameter("instance"));
        // The feedback URL carries the language as its la parameter, so it follows the choice too.
        assertEquals("ar", feedback.getQueryParameter("la"));
    }
}
