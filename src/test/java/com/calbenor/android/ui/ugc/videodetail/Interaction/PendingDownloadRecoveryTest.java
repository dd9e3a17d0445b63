/*
 * Seeds three pending records in DownloadRecordManager: one past the age limit, one whose file
 * exists and one fresh. The test then moves a plain activity to the background and back while
 * advancing the main looper's clock. Services started by the app are read from the application
 * shadow, so that queue is drained first and every later start counts. A short background stay
 * must start nothing, and a full ten seconds must start the download service once, for the fresh
 * record only.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calbenor.android.ui.ugc.videodetail.download.DownloadVideoInfo;
import com.calbenor.android.ui.ugc.videodetail.download.DownloadVideoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A5's recovery rule: a save still pending when the app has stayed 10 s in the background is handed
 * to the download service again, unless its file is already there or it is over 3 days old; coming
 * back to the foreground within the 10 s cancels the recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingDownloadRecoveryTest {

    @Test
    public void onlyAFreshMissingDownloadIsRetriedAfterTenSecondsInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        File existing = new File(app.getFilesDir(), "done.mp4");
        // A real file at this path means the "done" record's file is already present.
        existing.createNewFile();
        long now = System.currentTimeMillis();
        DownloadRecordManager records = DownloadRecordManager.getInstance();
        // Four days back is past the three-day limit.
        records.addDownloadVideo(record("old", new File(app.getFilesDir(), "old.mp4").getPath(), now - 4 * 24 * 3600_000L));
        records.addDownloadVideo(record("done", existing.getPath(), now));
        records.addDownloadVideo(record("fresh", new File(app.getFilesDir(), "fresh.mp4").getPath(), now));
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        // Drains services started earlier, so the checks below see only starts caused by the
        // background stay.
        while (shadowApp.getNextStartedService() != null) {
            // services the start chain started
        }

        screen.pause().stop();
        // Five seconds in the background, then back to the foreground before the ten seconds can
        // run out.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.restart().resume();
        // The full ten seconds pass in the foreground; no start here shows the return cancelled
        // the recovery.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowApp.getNextStartedService());

        screen.pause().stop();
        // Ten uninterrupted seconds in the background are enough for the recovery to run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent retried = shadowApp.getNextStartedService();
        assertEquals(DownloadVideoIntentService.class.getName(), retried.getComponent().getClassName());
        // The service receives the record itself as a serializable extra, and only the fresh one
        // is retried.
        assertEquals("fresh", ((DownloadVideoInfo) retried.getSerializableExtra("download_video_info")).id);
        // A second start would mean another record was retried as well.
        assertNull(shadowApp.getNextStartedService());
    }

    private static DownloadVideoInfo record(String id, String path, long createdTime) {
        DownloadVideoInfo info = new DownloadVideoInfo();
        info.id = id;
        // No server is started in this test; only the service start is checked, never the download
        // itself.
        info.downloadUrl = "http://127.0.0.1/media/video/" + id + ".mp4";
        info.filePath = path;
        info.createdTime = createdTime;
        return info;
    }
}
