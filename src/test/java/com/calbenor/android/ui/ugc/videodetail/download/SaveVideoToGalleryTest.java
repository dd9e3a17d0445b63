/*
 * Tests the detail player's save button from tap to gallery. It reads the bytes the server serves
 * for the first popular video, opens that video's detail activity and taps save. It then finds the
 * started DownloadVideoIntentService among the started services and runs its handleIntent
 * directly. Finally it checks the saved file against the served bytes, along with the
 * media-scanner broadcast for the file's Uri, the success toast and the empty pending list in
 * shared preferences.
 */
package com.calbenor.android.ui.ugc.videodetail.download;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.detail.PlayerHost;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The save button of the detail player hands the video to DownloadVideoIntentService, which
 * writes the server's video file into the app's video folder, asks the media scanner to add it to
 * the gallery and drops the pending record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class SaveVideoToGalleryTest {

    @Test
    public void saveWritesTheServersVideoAndScansIt() throws Exception {
        String server = LocalServer.use();
        // The first popular video's detail gives the id, title and share URL used throughout.
        JSONObject video = PlayerHost.popular(server).getJSONObject(0).getJSONObject("videoDetail");
        byte[] served;
        // The served bytes are read first from sharePlayUrl, so the saved file can be compared
        // byte for byte.
        try (InputStream in = new URL(video.getString("sharePlayUrl")).openStream()) {
            served = in.readAllBytes();
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity that Navigation starts is built from the next started intent.
        Navigation.openVideoDetailById(app, video.getString("id"), null);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, shadowApp.getNextStartedActivity()).setup().get();
        TextView title = activity.findViewById(R.id.tv_video_title);
        // A title that matches the video shows the detail has loaded before save is tapped.
        assertTrue(Idle.until(() -> video.getString("title").equals(title.getText().toString())));

        activity.findViewById(R.id.iv_menu_save).performClick();
        assertEquals(app.getString(R.string.download_video_start), ShadowToast.getTextOfLatestToast());
        Intent service;
        // Other services may have been started earlier, so started services are drained until the
        // download one appears. Running out fails assertNotNull.
        do {
            service = shadowApp.getNextStartedService();
            assertNotNull(service);
        } while (!DownloadVideoIntentService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric does not run a started service by itself, so its handleIntent is called here
        // on the test thread.
        Robolectric.buildIntentService(DownloadVideoIntentService.class, service).create().handleIntent();

        // The file name is the video id plus ".mp4", inside the app's video folder.
        File saved = new File(AppStorage.getInstance().getVakaDir(), video.getString("id") + ".mp4");
        Uri scanned = Uri.fromFile(saved);
        // The scan request is a broadcast whose data is the saved file's Uri.
        assertTrue(Idle.until(() -> shadowApp.getBroadcastIntents().stream().anyMatch(b ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction()) && scanned.equals(b.getData()))));
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.download_video_success), ShadowToast.getTextOfLatestToast());
        // Once the download is done, the pending list in shared preferences ends as an empty JSON
        // array.
        assertEquals("[]", SharedPrefsUtils.getString2("download_video_list", null));
    }
}
