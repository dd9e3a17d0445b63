/*
 * Starts the app from SplashActivity and waits for the crash-SDK flag the start stores when the
 * native library will not load. It then feeds CrashReporter two crash counts and checks which ones
 * show up as analytics logs. Those logs are read from Robolectric's captured log output, which is
 * why DebugLog is switched on first.
 */
package com.calbenor.android.core.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.SplashActivity;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start sets up crash reporting; without the crash SDK's native library it remembers not
 * to load it again, and the crash counts the SDK reports become process_stat analytics logs for
 * the crash types the app tracks. The logs are read from the app's own log output, which the
 * debug screen's "show log" switch turns on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class CrashReportingTest {

    @Test
    public void startSetsUpReportingAndCrashCountsAreLogged() throws Exception {
        LocalServer.use();
        // Without this, no buildLog line is written, analyticsLogs stays empty and the wait below
        // fails.
        DebugLog.setDebugEnabled(true);
        // A MAIN and LAUNCHER intent makes the start look like one from the home screen.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // libcrashsdk cannot load on this host: the start records that, and later starts skip it.
        assertTrue(Idle.until(() -> SharedPrefsUtils.getBoolean2("is_run_crash_sdk", false)));

        // The SDK reports crash counts per process and type; type 5 is not one the app tracks.
        CrashReporter.getInstance().onAddCrashStats("com.alibaba.vaka.video", 5, 1);
        // Type 2 with a count of 3 is expected to appear as crash_type "2" and crash_nums "3".
        CrashReporter.getInstance().onAddCrashStats("com.alibaba.vaka.video", 2, 3);
        assertTrue(Idle.until(() -> analyticsLogs().contains("\"crash_type\":\"2\"")));
        // The checks run on a fresh read, taken after the type 2 entry has appeared.
        String logged = analyticsLogs();
        assertTrue(logged.contains("\"action\":\"process_stat\""));
        assertTrue(logged.contains("\"crash_nums\":\"3\""));
        assertFalse(logged.contains("\"crash_type\":\"5\""));
    }

    /** What LogDispatcher.buildLog wrote for each log it queued for upload. */
    private static String analyticsLogs() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            if (item.msg.startsWith("buildLog: ")) {
                all.append(item.msg).append('\n');
            }
        }
        return all.toString();
    }
}
