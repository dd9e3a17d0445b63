package com.calbenor.base.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class AnalyticsUploadTest {

    private final File batches = new File(AppStorage.getInstance().getLogDir(), "0");

    @Test
    public void pageLogsWaitOnDiskWhileOfflineAndAreSentOnceOnline() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = Shadows.shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        // A batch the last run could not send is still on disk.
        batches.mkdirs();
        LogData leftover = new LogData();
        leftover.add("{\"page\":\"o1-leftover\"}");
        leftover.save(batches);

        // The sender starts five seconds after the app's first log; the pages seen then go into a
        // batch on disk, which is closed after ten logs.
        LogDispatcher.logPageView("o1-first");
        int[] ticks = {0};
        Idle.until(() -> ++ticks[0] > 60);
        for (int i = 1; i <= 11; i++) {
            LogDispatcher.logPageView("o1-page-" + i);
        }
        assertTrue("batch written", Idle.until(() -> batchHolds("o1-page-11")));
        assertTrue(batchHolds("o1-first"));
        int[] flushes = {0};
        Idle.until(() -> ++flushes[0] > 15 || !batchHolds("o1-page-11"));
        assertTrue("kept while offline", batchHolds("o1-page-11") && batchHolds("o1-leftover"));

        // Online again, the batches go to /log/v1/add, each deleted once the server takes it.
        network.setActiveNetworkInfo(online);
        assertTrue("batches sent", Idle.until(() -> !batchHolds("o1-page-") && !batchHolds("o1-leftover")));
    }

    private boolean batchHolds(String text) {
        File[] files = batches.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
                        return true;
                    }
                } catch (IOException e) {
                    // deleted while read: sent
                }
            }
        }
        return false;
    }
}
