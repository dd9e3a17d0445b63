/*
 * Checks that following a user makes the follow feed hold only that user's videos. The test reads
 * the popular feed straight from the local server to pick an author. It signs in and follows that
 * author through FollowManager, then waits for the callback. It then refreshes the cached follow
 * page and checks every item's author.
 */
package com.calbenor.android.ui.ugc.feed;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.manager.follow.FollowManager;
import com.calbenor.android.manager.follow.FollowResponseListener;
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.record.UploadFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A signed-in user who follows someone gets that user's videos in the Follow tab's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FollowFeedTest {

    @Test
    public void followFeedShowsFollowedUsersVideos() throws Exception {
        // The application must be set up before the local server is used and before the managers
        // below are called.
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        String url = LocalServer.use();
        String author;
        // This is a plain HTTP read of the popular feed, outside the app's network stack. The uid
        // of the first item's author becomes the user to follow.
        try (InputStream in = new URL(url + "/gateway/homepage/v1/popular").openStream()) {
            JSONArray data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            author = data.getJSONObject(0).getJSONObject("userDetail").getString("uid");
        }
        // Signed in as UserLoginManager finishes a third-party sign-in.
        UploadFixtures.signIn("follow-feed");
        // The one-element array lets the anonymous listener record either the response or the
        // throwable. The wait below only checks for non-null, so either outcome ends it.
        Object[] done = new Object[1];
        FollowManager.getInstance().follow(author, 1, new FollowResponseListener() {
            @Override
            public void onResponseSuccess(FollowResponse response) {
                done[0] = response;
            }

            @Override
            public void onResponseFailed(Throwable t) {
                done[0] = t;
            }
        });
        assertTrue(Idle.until(() -> done[0] != null));

        // This is the follow page held by PageCacheManager. After refresh(true), the test waits
        // until it holds at least one item.
        FollowFeedPage page = PageCacheManager.getInstance().getFollowModel();
        page.refresh(true);
        assertTrue(Idle.until(() -> page.getItemCount() > 0));
        for (Model model : page.getItems()) {
            // Every loaded item must belong to the followed author. One item from anyone else
            // fails the test.
            assertEquals(author, model.getEntity().userDetail.uid);
        }
        // Once the refresh has finished, the page must report that it cannot refresh.
        assertFalse(page.canRefresh());
    }
}
