/*
 * Sets up state for the upload, draft and notice tests through the app's own calls. Each helper
 * makes an asynchronous call, waits with Idle.until on a value its callback sets, and returns that
 * value. A failing callback throws an AssertionError. openPostScreen builds on popularFeed and
 * downloadVideo: it copies the first feed video into the app's video folder, then opens the post
 * screen on it. signIn is separate and must run before posting as a given user.
 */
package com.calbenor.android.record;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.manager.DownloadHelper;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * What the upload, draft and notice tests start from: a signed-in user, a video file made the way the
 * app makes its files, and the app's own reads of the server state.
 */
public final class UploadFixtures {
    /**
     * A private constructor, since only the static helpers are used.
     */
    private UploadFixtures() {
    }

    /**
     * Signs in as the app does once a sign-in service has handed over an account: the server login
     * (UserLoginManager.loginToServer) and UserManager.login.
     */
    public static User signIn(String openId) {
        AtomicReference<User> user = new AtomicReference<>();
        // The provider name is fixed and the token is derived from openId, so "owner" signs in
        // with "token-owner"; the remaining arguments are null.
        MGHttpManager.getInstance().thirdLogin(openId, "facebook", "token-" + openId, null, null,
                new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
                    @Override
                    public void onResponseFail(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }

                    @Override
                    public void handleResponse(BaseDataApiModel<ServerCardModel> model) {
                        // The local login happens before the reference is set, so the wait only
                        // ends once UserManager already holds the user.
                        UserManager.login(model.getData().getUser());
                        user.set(model.getData().getUser());
                    }
                });
        assertTrue("signed in", Idle.until(() -> user.get() != null));
        return user.get();
    }

    /** The popular feed as the app reads it (FeedDataHelper's call). */
    public static List<Entity> popularFeed() {
        AtomicReference<List<Entity>> result = new AtomicReference<>();
        HttpRequester.getInstance().request(2, "/gateway/homepage/v1/popular", null,
                new MGHttpCallback<BaseListDataApiModel<Entity>>() {
                    @Override
                    public void onResponseFail(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }

                    @Override
                    public void handleResponse(BaseListDataApiModel<Entity> model) {
                        result.set(model.getData());
                    }
                });
        // Only null keeps waiting, so an empty feed still counts as an answer and is returned.
        assertTrue("popular feed", Idle.until(() -> result.get() != null));
        return result.get();
    }

    /** Refreshes a list page as its screen does and returns the video ids it then holds. */
    public static List<String> videoIds(BasePageController page) {
        // The wait's result is not asserted, so a page that stays empty yields an empty list.
        // Models without an entity or video detail are skipped.
        page.refresh(true);
        Idle.until(() -> page.getItemCount() > 0);
        List<String> ids = new ArrayList<>();
        for (Model model : page.getItems()) {
            if (model.getEntity() != null && model.getEntity().videoDetail != null) {
                ids.add(model.getEntity().videoDetail.id);
            }
        }
        return ids;
    }

    /** Fetches a served video through the app's file downloader into path. */
    public static void downloadVideo(String url, String path) {
        AtomicBoolean done = new AtomicBoolean();
        // Only onSuccess ends the wait; start and progress events are ignored.
        DownloadHelper.downloadAsync(url, path, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int i) {
            }

            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFail(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        assertTrue("video fetched", Idle.until(done::get));
    }

    /**
     * Opens the post screen as the edit screen does (ActivityNavigator.startVideoPost) for a recording
     * of a feed video fetched into the app's video folder, with the paths the edit screen gives it.
     * The host has no video decoder: the frame the screen takes for its cover is given to
     * Robolectric's MediaMetadataRetriever. Returns once the screen has made its cover and the record
     * module is up (it starts at the app's first foreground, before the recorder on a phone).
     */
    public static ActivityController<VideoPostActivity> openPostScreen() {
        // The first popular video is the source file, so the feed must not be empty.
        Entity seed = popularFeed().get(0);
        // The nanoTime stamp keeps every file name from this call apart from earlier calls. A
        // stamp of 123 gives 123.mp4 in the video folder and matching names elsewhere.
        long stamp = System.nanoTime();
        File recorded = new File(AppStorage.getInstance().getVideoDir(), stamp + ".mp4");
        downloadVideo(seed.videoDetail.playUrl, recorded.getPath());
        RecordInfo info = new RecordInfo();
        info.draftName = "record";
        info.videoPath = recorded.getPath();
        info.coverPath = AppStorage.getInstance().getImageDir() + "/" + stamp + ".icache";
        info.textColor = AppStorage.getInstance().getUploadDir() + "/" + stamp + ".mp4";
        info.textFont = AppStorage.getInstance().getUploadDir() + "/" + stamp + ".icache";
        info.effectName = AppStorage.getInstance().getDraftDir() + "/" + stamp + ".vdraft";
        info.textContent = AppStorage.getInstance().getDraftDir() + "/" + stamp + ".icache";
        info.draftId = 10000;
        // A 96 by 160 frame in one solid color is registered for time 0 of the recorded path, the
        // frame the screen reads for its cover.
        Bitmap frame = Bitmap.createBitmap(96, 160, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3366cc);
        ShadowMediaMetadataRetriever.addFrame(recorded.getPath(), 0, frame);
        DraftVideoInfo draft = new DraftVideoInfo();
        draft.source = "record";
        Intent intent = new Intent(AppHolder.getContext(), VideoPostActivity.class)
                .putExtra("record_video", (Parcelable) info).putExtra("draft_video", (Parcelable) draft)
                .putExtra("video_effect_info", (Parcelable) new VideoEffectInfo());
        // setup() takes the activity through create, start and resume before the wait begins.
        ActivityController<VideoPostActivity> post = Robolectric.buildActivity(VideoPostActivity.class, intent).setup();
        // Waits until the file at info.textFont is non-empty and the record bridge holds a draft.
        assertTrue("cover made", Idle.until(() -> new File(info.textFont).length() > 0
                && RecordBridge.getInstance().getDraft() != null));
        return post;
    }
}
