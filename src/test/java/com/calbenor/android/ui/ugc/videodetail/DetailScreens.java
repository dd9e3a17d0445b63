/*
 * Holds static helpers shared by the interaction tests, so the class is final with a private
 * constructor. videoId resolves a seed video by its title through the popular feed. open goes
 * through the app's navigation and builds the detail activity from the recorded intent. fetch asks
 * the server for a video's current state. Every helper waits with Idle.until and asserts, so
 * callers get a ready screen or data, or a failed test.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * What the social tests start from: the video detail screen opened as notices and links open it, a
 * seed video found in the popular feed, and the app's own reads of a video as the server now has it.
 */
public final class DetailScreens {
    private DetailScreens() {
    }

    /**
     * Waits for the guest the app registers once its first screen is in front
     * (LoginHelper.createGuestIfNeeded).
     */
    public static void awaitGuest() {
        // checkSessionValid is polled until it is true; if no guest exists in time, the assertion
        // fails.
        assertTrue("guest registered", Idle.until(UserManager::checkSessionValid));
    }

    /** The id of the popular-feed video with this title, read as the home feed reads it. */
    public static String videoId(String title) {
        // Returns the id of the first entity whose detail has exactly this title; entities without
        // a detail are skipped, and no match throws AssertionError instead of returning null.
        for (Entity entity : UploadFixtures.popularFeed()) {
            if (entity.videoDetail != null && title.equals(entity.videoDetail.title)) {
                return entity.videoDetail.id;
            }
        }
        throw new AssertionError("no video " + title);
    }

    /** Opens the detail screen of one video (Navigation.openVideoDetailById) and waits for its data. */
    public static ActivityController<VideoPlayActivity> open(String vid) {
        Application app = RuntimeEnvironment.getApplication();
        // With null as the last argument the screen opens from the id alone; the intent it started
        // is then read back from the application shadow.
        Navigation.openVideoDetailById(app, vid, null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // The controller is returned rather than the activity, so callers can still drive its
        // lifecycle.
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        TextView title = screen.get().findViewById(R.id.tv_video_title);
        // A non-empty title means the detail request has been answered and bound.
        assertTrue("detail shown", Idle.until(() -> title.getText().length() > 0));
        return screen;
    }

    /** The video as the server now answers the detail call for the signed-in viewer. */
    public static Entity fetch(String vid) {
        // Holds the callback's answer for the polling lambda; it stays null until one of the two
        // callbacks runs.
        AtomicReference<FeedResponse> answer = new AtomicReference<>();
        MGHttpManager.getInstance().fetchVideoDetail(vid, new MGHttpCallback<FeedResponse>() {
            @Override
            public void handleResponse(FeedResponse response) {
                answer.set(response);
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                // A failure stores an empty response, which ends the wait and makes fetch return
                // null.
                answer.set(new FeedResponse());
            }
        });
        assertTrue("detail answered", Idle.until(() -> answer.get() != null));
        // Null when the answer has no entities; otherwise the first one.
        return answer.get().entities == null || answer.get().entities.isEmpty() ? null : answer.get().entities.get(0);
    }
}
