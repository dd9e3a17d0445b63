package com.calbenor.android.manager.share;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.manager.share.dialog.ShareBottomDialog;
import com.calbenor.android.ui.ugc.topic.TopicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a hashtag's page the user taps share and sends the hashtag to WhatsApp; the text invites to
 * the hashtag with a link to its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ShareHashtagTest {

    /** The seed hashtag "dance". */
    private static final String HASHTAG = "10006";

    @Test
    public void shareAHashtagToWhatsApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareHelperTest.install(app, "com.whatsapp", "text/plain");
        Navigation.openTopic(app, HASHTAG, "test");
        TopicActivity screen = Robolectric.buildActivity(TopicActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The share icon answers once the hashtag has loaded.
        assertTrue(Idle.until(() -> {
            // The click sits inside the wait because taps made before the hashtag loads open no
            // sheet; it repeats until a ShareBottomDialog is the latest dialog.
            screen.findViewById(R.id.iv_share).performClick();
            return ShadowDialog.getLatestDialog() instanceof ShareBottomDialog;
        }));
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView platforms = sheet.findViewById(R.id.recycler_view_share);
        // The platform rows fill in after the sheet shows, so the titles are read only once some
        // exist.
        Idle.until(() -> platforms.getChildCount() > 0);
        // Instagram and SHAREit only take videos; these three take a hashtag.
        assertEquals("[WhatsApp, Facebook, More]", ShareVideoTest.titles(platforms).toString());
        assertEquals("[Copy link]", ShareVideoTest.titles(sheet.findViewById(R.id.recycler_view_function)).toString());
        ShareVideoTest.tap(platforms, "WhatsApp");

        Intent[] started = new Intent[1];
        // The assignment inside the lambda both polls for the started intent and keeps it for the
        // checks below.
        assertTrue(Idle.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("com.whatsapp", started[0].getPackage());
        String text = started[0].getStringExtra(Intent.EXTRA_TEXT);
        // The link leads to the hashtag's page, marked as shared to WhatsApp.
        Uri target = ShareVideoTest.linkedPage(text, "Join this hashtag on Vaka: ");
        assertEquals("/share/topic/" + HASHTAG, target.getPath());
        // The ref parameter marks which platform the link was shared to.
        assertEquals("wa", target.getQueryParameter("ref"));
    }
}
