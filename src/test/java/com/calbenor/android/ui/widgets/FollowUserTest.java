/*
 * Follows a video's author from the detail screen and unfollows from the author's profile. Each
 * change is checked both in the FollowView's state and in the video data fetched again from the
 * local server. The profile activity is built from the intent that Navigation starts, and its
 * follow view is looked up by a fixed numeric id. The unfollow goes through the confirmation
 * dialog's right button.
 */
package com.calbenor.android.ui.widgets;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The follow button beside the author on the video detail screen follows the author on the
 * server; the button on the author's profile unfollows after the user confirms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class FollowUserTest {

    @Test
    public void followFromVideoAndUnfollowFromProfile() throws Exception {
        LocalServer.use();
        String vid = DetailScreens.videoId("Sunset by the sea");
        Activity detail = DetailScreens.open(vid).get();
        DetailScreens.awaitGuest();
        FollowView follow = detail.findViewById(R.id.ivFollow_right);
        // The author is not followed yet, so the button offers "Follow".
        assertEquals("Follow", ((TextView) follow.findViewById(R.id.follow_tv)).getText().toString());

        follow.performClick();
        // The state changes asynchronously, so it is waited for.
        assertTrue("followed", Idle.until(() -> follow.isFollowIng()));
        // Once followed, the button beside the author goes away.
        assertEquals(View.GONE, follow.getVisibility());
        // A fresh fetch shows the server stored the follow, not only the view.
        assertTrue(DetailScreens.fetch(vid).userDetail.followed);

        // The author's profile shows the follow; its button unfollows once the user confirms.
        String author = DetailScreens.fetch(vid).userDetail.uid;
        Application app = RuntimeEnvironment.getApplication();
        // Navigation starts the profile, and the test builds it from the next started intent.
        Navigation.openUserInfo(app, author, "test");
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // The view with id 10001 is absent until the profile has loaded, so the wait covers both
        // its presence and its following state.
        assertTrue("profile shown", Idle.until(() -> profile.findViewById(10001) != null
                && ((FollowView) profile.findViewById(10001)).isFollowIng()));
        FollowView unfollow = profile.findViewById(10001);
        assertEquals("Following", ((TextView) unfollow.findViewById(R.id.follow_tv)).getText().toString());
        unfollow.performClick();
        // Clicking a followed button shows a confirmation dialog instead of unfollowing at once.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnRight).performClick();
        assertTrue("unfollowed", Idle.until(() -> !unfollow.isFollowIng()));
        // The profile's button stays visible after the change, unlike the detail screen's, which
        // was hidden once followed.
        assertEquals(View.VISIBLE, unfollow.getVisibility());
        assertFalse(DetailScreens.fetch(vid).userDetail.followed);
    }
}
