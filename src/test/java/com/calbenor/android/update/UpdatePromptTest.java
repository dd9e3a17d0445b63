/*
 * Drives UpdateChecker on a bare activity, using the main looper's clock. No dialog may exist
 * before the requested delay has passed, and afterwards one must show with the new-version title.
 * Pressing its positive button must open a market: link. A second check a few seconds later must
 * not show another dialog.
 */
package com.calbenor.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.AppSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's update check prompts for the new version after its delay, at most once an hour, and opens the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdatePromptTest {

    @Test
    public void promptsOnceAnHourAndOpensStore() {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 1500 is the delay in milliseconds before the prompt.
        UpdateChecker.getInstance().checkUpdate(activity, 1500L);
        // After 1000 ms, still short of the 1500 ms delay, no dialog may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 600 ms more brings the clock to 1600 ms, past the delay, so the prompt is now showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.update_new_version_title), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the scheme is checked, so any market: link passes, whatever package it names.
        assertEquals("market", store.getData().getScheme());

        // A second check within the hour prompts no more.
        UpdateChecker.getInstance().checkUpdate(activity, 1500L);
        // 2000 ms covers the same 1500 ms delay again; the latest dialog still being the first one
        // shows that no new dialog was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
