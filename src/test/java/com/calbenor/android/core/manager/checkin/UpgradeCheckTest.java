/*
 * Uses the test bench's update button three times against a release published on the local server.
 * The app's own version gets no dialog. Version 1.1 gets one dialog showing its version and notes,
 * and confirming it opens the store page. A third check records the version in applastver without
 * showing another dialog.
 */
package com.calbenor.android.core.manager.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.test.activity.TestActivity;
import com.calbenor.backend.BackendServer;
import com.calbenor.base.app.RunTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test bench's update check asks the server for its release. The app's own version is not
 * offered; a newer one is prompted with its version and notes, confirm opens its store page, and a
 * check within the day's frequency prompts no more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class UpgradeCheckTest {

    @Test
    public void newerReleaseIsPromptedOnceAndOpensTheStore() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        TestActivity bench = Robolectric.buildActivity(TestActivity.class).setup().get();
        View check = bench.findViewById(R.id.btn_check_update);

        // The published release equals the app's own version, so no prompt is expected.
        BackendServer.publishRelease(RunTime.getValue("app_ver"));
        check.performClick();
        // Idle.until returns false when its condition never holds, so this passes only if no
        // dialog was ever shown.
        assertFalse(Idle.until(() -> !ShadowDialog.getShownDialogs().isEmpty()));

        // This test treats 1.1 as newer than the app's version.
        BackendServer.publishRelease("1.1");
        check.performClick();
        assertTrue(Idle.until(() -> !ShadowDialog.getShownDialogs().isEmpty()));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.1 is available", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Faster feed loading and new recording effects.",
                ((TextView) prompt.findViewById(R.id.tvMsg)).getText().toString());
        // btnRight is the confirm button. It dismisses the prompt and starts a VIEW intent for the
        // store page.
        prompt.findViewById(R.id.btnRight).performClick();
        assertFalse(prompt.isShowing());
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.alibaba.vaka.video", store.getDataString());

        // The next check takes the same answer but is within the frequency.
        RunTime.setValue("applastver", "");
        check.performClick();
        // Seeing applastver set again to 1.1 shows that this check got the server's answer.
        assertTrue(Idle.until(() -> "1.1".equals(RunTime.getValue("applastver"))));
        // getShownDialogs counts every dialog shown during the test, so a count of 1 means the
        // third check prompted nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
