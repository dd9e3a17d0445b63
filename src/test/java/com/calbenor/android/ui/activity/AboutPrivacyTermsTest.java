/*
 * Walks from settings to the about screen and then into each of its two links, building every
 * screen from the intent the previous one started, as real navigation would. assertPageShown
 * launches the web screen from that intent and checks the address its WebView was asked to load
 * and the title it shows.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.LocalServer;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.webview.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * About shows the version, and its privacy and terms links open the pages in the app's web
 * screen under their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPrivacyTermsTest {

    @Test
    public void aboutOpensPrivacyPolicyAndTermsInApp() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // openSettings starts from the application context, so its intent is read from the
        // application's shadow.
        Navigation.openSettings(app, null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.me_settings_about_us_container).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();

        assertEquals("Ver.1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        // The about screen's title comes from the shared settings string resources.
        assertEquals(app.getString(com.calbenor.base.R.string.settings_about_us), ((TextView) about.findViewById(R.id.title_tv)).getText().toString());

        // Each link's started intent is taken right after its click, so the two pages cannot be
        // mixed up.
        about.findViewById(R.id.appPrivacy).performClick();
        Intent privacy = Shadows.shadowOf(about).getNextStartedActivity();
        assertPageShown(privacy, "https://video-app.example/privacy", app.getString(com.calbenor.base.R.string.settings_about_privacy));

        about.findViewById(R.id.tvTermsOfUse).performClick();
        Intent terms = Shadows.shadowOf(about).getNextStartedActivity();
        assertPageShown(terms, "https://video-app.example/terms", app.getString(com.calbenor.base.R.string.settings_about_terms_of_use));
    }

    /**
     * getLastLoadedUrl records the address handed to the WebView, so the page never has to load.
     */
    private static void assertPageShown(Intent intent, String url, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.wb_webView);
        assertEquals(url, Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals(title, ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }
}
