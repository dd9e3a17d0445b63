/*
 * Downloads the first popular-feed video from the local server twice, once through
 * DownloadTaskBuilder and once through AdvanceDownloadTool. Each saved file must be byte for byte
 * what a direct read of the URL gives. Each engine reports through callbacks that set one shared
 * outcome string, and Idle.until runs until that string is set. The outcome is cleared between the
 * two runs.
 */
package com.calbenor.base.download;

import com.ali.android.record.download.advance.AdvanceDownloadException;
import com.ali.android.record.download.advance.AdvanceDownloadTool;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class DownloadEngineTest {

    @Test
    public void bothEnginesSaveTheServedFileWhole() throws Exception {
        Entity video = UploadFixtures.popularFeed().get(0);
        String url = video.videoDetail.playUrl;
        byte[] served;
        // The expected bytes are read straight from the URL first, so both engines are compared
        // with the same served body.
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        File dir = AppStorage.getInstance().getDownloadDir();

        // The Glide engine (the default keep-alive type), as the music download starts it.
        File viaGlide = new File(dir, "glide.mp4");
        // Success and failure both end the wait; a failure keeps its exception in the text, so the
        // assertion message shows it.
        AtomicReference<String> outcome = new AtomicReference<>();
        DownloadTaskBuilder.create(url).setSavePath(viaGlide.getPath()).setListener(new ThrottledDownloadListener() {
            @Override
            public void onTaskSuccess(DownloadTask task) {
                outcome.set("success");
            }

            @Override
            public void onTaskFailed(DownloadTask task, Throwable e) {
                outcome.set("failed " + e);
            }

            @Override
            public void onThrottledProgress(DownloadTask task, float progress) {
            }
        }).build();
        assertTrue("glide download ended", Idle.until(() -> outcome.get() != null));
        assertEquals("success", outcome.get());
        assertArrayEquals(served, Files.readAllBytes(viaGlide.toPath()));

        // The ranged downloader: four parts fetched side by side, then joined. It checks the free
        // space, which the host's disk reports through StatFs.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        File viaParts = new File(dir, "parts.mp4");
        AtomicLong total = new AtomicLong();
        // Cleared so the wait below ends on this download's callback and not on the Glide success
        // left from before.
        outcome.set(null);
        AdvanceDownloadTool.getInstance().download(url, viaParts.getPath(), new AdvanceDownloadTool.AdvanceDownloadListener() {
            @Override
            public void getTotalLength(long length) {
                total.set(length);
            }

            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onQuit() {
                outcome.set("quit");
            }

            @Override
            public void onProgress(long current, long all) {
            }

            @Override
            public void onFailed(AdvanceDownloadException e) {
                outcome.set("failed " + e);
            }
        });
        assertTrue("ranged download ended", Idle.until(() -> outcome.get() != null));
        assertEquals("success", outcome.get());
        // The length reported through getTotalLength must equal the served byte count.
        assertEquals(served.length, total.get());
        assertArrayEquals(served, Files.readAllBytes(viaParts.toPath()));
        // The first part's temporary file must be gone after the join.
        assertFalse(new File(viaParts.getPath() + ".part0").exists());
    }
}
