/*
 * Exercises the page-view log path against the local backend. LogDispatcher writes logs into batch
 * files under the log folder's 0 subfolder and keeps them while the shadowed connection reports no
 * network. Once the network is back it posts them, and each file is deleted once the server takes
 * it. Two helpers read the batch files directly: one searches the raw bytes for presence, the
 * other rebuilds a batch's lines through LogData. The final check gunzips what the server kept and
 * compares it with the first batch.
 */
package com.calbenor.base.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.backend.BackendServer;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class AnalyticsUploadTest {

    /**
     * Built when the test instance is made, so every helper reads the same folder.
     */
    private final File batches = new File(AppStorage.getInstance().getLogDir(), "0");

    @Test
    public void pageLogsWaitOnDiskWhileOfflineAndAreSentOnceOnline() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = Shadows.shadowOf(connectivity);
        // The network present at the start is kept so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        // A batch the last run could not send is still on disk; its last line was cut short.
        batches.mkdirs();
        LogData leftover = new LogData();
        leftover.add("{\"page\":\"o1-leftover\"}");
        // This line has no closing quote or brace, like a write cut short.
        leftover.add("{\"page\":\"o1-cut");
        leftover.save(batches);

        // The sender starts five seconds after the app's first log; the pages seen then go into a
        // batch on disk, which is closed after ten logs.
        LogDispatcher.logPageView("o1-first");
        int[] ticks = {0};
        // The predicate only counts its calls, so this idles for a fixed 60 rounds whatever
        // happens, letting the sender start before more pages arrive.
        Idle.until(() -> ++ticks[0] > 60);
        // Eleven more pages make twelve logs together with the first, more than the ten that close
        // a batch.
        for (int i = 1; i <= 11; i++) {
            LogDispatcher.logPageView("o1-page-" + i);
        }
        // Idle.until gives whether the condition came true, so its result can be asserted
        // directly.
        assertTrue("batch written", Idle.until(() -> batchHolds("o1-page-11")));
        assertTrue(batchHolds("o1-first"));
        int[] flushes = {0};
        // Waits at most 15 rounds, or less if the batch vanishes; offline it should last all 15,
        // and the next line proves that it did.
        Idle.until(() -> ++flushes[0] > 15 || !batchHolds("o1-page-11"));
        assertTrue("kept while offline", batchHolds("o1-page-11") && batchHolds("o1-leftover"));
        // The first batch's lines are parsed before going online, because sending deletes the
        // file.
        JSONArray firstBatch = new JSONArray();
        for (String line : batchHolding("o1-first")) {
            firstBatch.add(JSON.parse(line));
        }

        // Online again, the batches go to /log/v1/add, each deleted once the server takes it.
        network.setActiveNetworkInfo(online);
        // No file holding o1-page- or o1-leftover text means every new batch and the leftover were
        // sent and deleted.
        assertTrue("batches sent", Idle.until(() -> !batchHolds("o1-page-") && !batchHolds("o1-leftover")));

        // The server keeps a batch over 1 KiB as sent, gzipped; gunzipped, it is the batch's lines.
        boolean kept = false;
        for (String sent : BackendServer.logs()) {
            // 0x1f 0x8b is the gzip magic number, so only gzipped bodies are unpacked.
            if (sent.startsWith("\u001f\u008b")) {
                // ISO-8859-1 maps each character back to exactly one byte, so the string yields
                // the gzipped bytes unchanged.
                byte[] lines = new GZIPInputStream(new ByteArrayInputStream(sent.getBytes(StandardCharsets.ISO_8859_1))).readAllBytes();
                // One matching body is enough, since kept stays true once set.
                kept |= firstBatch.equals(JSON.parseArray(new String(lines, StandardCharsets.ISO_8859_1)));
            }
        }
        assertTrue("first batch kept as sent", kept);
    }

    /**
     * Returns the first file whose LogData text contains the given text, and fails the test when
     * none does.
     */
    private LogData batchHolding(String text) {
        for (File file : batches.listFiles()) {
            LogData log = new LogData();
            log.load(batches, file.getName());
            if (log.toString().contains(text)) {
                return log;
            }
        }
        throw new AssertionError("no batch holds " + text);
    }

    private boolean batchHolds(String text) {
        // listFiles gives null when the folder is missing, which counts as holding nothing.
        File[] files = batches.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    // Raw bytes are searched, so a cut-short line still matches.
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
