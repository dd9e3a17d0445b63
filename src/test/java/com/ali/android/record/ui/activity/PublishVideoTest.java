package com.ali.android.record.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.ugc.userinfo.feed.DraftVideoInjector;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class PublishVideoTest {

    @Test
    public void postedVideoIsUploadedAndListedInFeedProfileAndHashtag() throws Exception {
        User me = UploadFixtures.signIn("publisher");
        // With storage allowed, "save to gallery" starts checked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<VideoPostActivity> post = UploadFixtures.openPostScreen();
        VideoPostActivity screen = post.get();
        RecordInfo info = screen.getIntent().getParcelableExtra("record_video");
        info.bubbleIndex = 96;
        info.bubbleCount = 160;
        ((EditText) screen.findViewById(R.id.et_title)).setText("my first clip #sunrise");
        screen.findViewById(R.id.ll_post).performClick();

        // The screen closes at once; the upload runs its steps in the background to saverecord.
        assertTrue(screen.isFinishing());
        assertEquals(7, Shadows.shadowOf((Activity) screen).getResultCode());
        assertTrue("upload finished", Idle.until(() -> {
            List<UploadBean> tasks = UploadManager.getInstance().getUploadTasks();
            return !tasks.isEmpty() && tasks.get(0).uploadStatus == 2;
        }));
        String vid = UploadManager.getInstance().getUploadTasks().get(0).uploadVideoId;
        // The watermark cannot be rendered here; the video is saved to the gallery without it.
        File saved = new File(AppStorage.getInstance().getVakaDir(), new File(info.textColor).getName());
        assertTrue("saved to the gallery", Idle.until(saved::isFile));

        // The new video is listed where the user looks for it: the popular feed, the profile and
        // the page of its hashtag.
        Entity posted = UploadFixtures.popularFeed().get(0);
        assertEquals(vid, posted.videoDetail.id);
        assertEquals("my first clip #sunrise", posted.videoDetail.title);
        assertEquals(me.getUid(), posted.userDetail.uid);
        DraftVideoInjector profile = PageCacheManager.getInstance().getOrCreateUserInfoPage(me.getUid(), false);
        profile.getLoader().setUrl(ServerUrls.getUrl("/gateway/user/v1/getvideos"));
        assertTrue(UploadFixtures.videoIds(profile).contains(vid));
        VideoDetail.HashTag tag = posted.videoDetail.hashTags.get(0);
        assertEquals("#sunrise", tag.tag);
        assertTrue(UploadFixtures.videoIds(PageCacheManager.getInstance().getOrCreateTopicPage(tag.id)).contains(vid));
        // What was uploaded is the processed file (the recording with its metadata box): the server
        // serves it back byte for byte.
        File fetched = new File(AppStorage.getInstance().getDownloadDir(), "fetched.mp4");
        UploadFixtures.downloadVideo(posted.videoDetail.playUrl, fetched.getPath());
        assertArrayEquals(Files.readAllBytes(new File(info.textColor).toPath()), Files.readAllBytes(fetched.toPath()));
    }
}
