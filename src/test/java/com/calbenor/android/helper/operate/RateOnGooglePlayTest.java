/*
 * Drives the rate dialog end to end. Interaction counts are raised through
 * GpRateManager.interactionRule, then the app starts from its launcher intent through
 * SplashActivity into MainActivity against the local server. The dialog the home feed shows is
 * picked out from the shown dialogs. Its buttons are then pressed in turn, and the started intents
 * and shouldShowDialog show what each press leaves behind.
 */
package com.calbenor.android.helper.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.SplashActivity;
import com.calbenor.android.ui.widgets.GpRateDialog;
import com.calbenor.android.webview.activity.WebViewActivity;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Once enough interactions are counted the home feed asks for a rating; "bad" opens the
 * feedback page, "rate" opens the store page and stops the dialog for this version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class RateOnGooglePlayTest {

    @Test
    public void homeFeedAsksForRatingAfterEnoughInteractions() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // Ten interactions are counted before the start, so the home feed finds the limit reached
        // when it loads.
        for (int i = 0; i < 10; i++) {
            GpRateManager.interactionRule.acum();
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // MainActivity is built from the intent the splash screen started, as a real start would
        // hand it over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();

        assertTrue(Idle.until(() -> rateDialog() != null));
        Dialog dialog = rateDialog();
        // Asking restarts the counts and the interval.
        assertFalse(RuleManager.getInstance().hasReachedLimit());
        assertFalse(GpRateManager.shouldShowDialog());

        dialog.findViewById(R.id.btn_bad).performClick();
        // Idling the main looper runs the work the click posted, so the dismissal and the started
        // page can be checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent feedback = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("url").startsWith("https://feedback.vendor.example/"));
        // "Bad" leaves the version free to ask again once the interval has passed.
        SharedPrefsUtils.putLong("gp_rate_dialog_time", 0);
        // The dialog time of zero written just above puts the last ask far enough back for any
        // interval.
        assertTrue(GpRateManager.shouldShowDialog());

        // The dialog is shown again by hand on the running MainActivity, and it must be a new
        // instance, not the dismissed one.
        GpRateManager.getInstance().showDialog(main);
        Dialog again = rateDialog();
        assertTrue(again != null && again != dialog);
        again.findViewById(R.id.btn_ok).performClick();
        assertFalse(again.isShowing());
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        // The store page is addressed by the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        // Rated: this version never asks again.
        assertFalse(GpRateManager.shouldShowDialog());
    }

    /** The rate dialog on screen, beside any other dialog the start shows (such as the update prompt). */
    private static Dialog rateDialog() {
        // Returns the first showing GpRateDialog, or null when none is up, so the waits above can
        // poll it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof GpRateDialog && shown.isShowing()) {
                return shown;
            }
        }
        return null;
    }
}
