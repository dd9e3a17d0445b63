/*
 * Sets up server state for a newly signed-in user before any screen exists: the user follows user
 * 10001 and likes video 10005. Both calls are asynchronous, and each sets its own flag in a shared
 * array when it succeeds. The test waits for both flags before it builds MainActivity, so the Me
 * tab's first load already sees the follow and the like. It then checks the header, the counts,
 * the tab badges and the liked-videos list. A helper reads a missing view as an empty string, and
 * another counts cards in the liked tab without its footer.
 */
package com.calbenor.android.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.like.LikeResponse;
import com.calbenor.android.manager.follow.FollowManager;
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.manager.follow.FollowResponseListener;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.ugc.userinfo.uservideos.UserVideoLikeFragment;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Me tab shows the signed-in user's profile as the server has it: header, counts, and the
 * liked-videos tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class MyProfileTest {

    @Test
    public void meTabShowsMyProfileFromTheServer() throws Exception {
        LocalServer.use();
        // A fresh account tagged for this test starts with no follows, likes or videos, so every
        // count below is set only by this test.
        UploadFixtures.signIn("my-profile");
        // Server state the header must reflect: following Layla (uid 10001 in the server's seed)
        // and a like of her "Morning dance" (video 10005).
        boolean[] done = new boolean[2];
        FollowManager.getInstance().follow("10001", 0, new FollowResponseListener() {
            @Override
            public void onResponseSuccess(FollowResponse response) {
                done[0] = true;
            }

            @Override
            public void onResponseFailed(Throwable t) {
            }
        });
        MGHttpManager.getInstance().likeVideo("10005", new MGHttpCallback<LikeResponse>() {
            @Override
            public void onResponseFail(Throwable throwable) {
            }

            @Override
            public void handleResponse(LikeResponse response) {
                done[1] = true;
            }
        });
        assertTrue(Idle.until(() -> done[0] && done[1]));

        // The activity is built only after both calls succeed, so the profile is loaded from
        // server state that already includes them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Idle.until(() -> activity.findViewById(R.id.rl_bottom_bar_me) != null));
        activity.findViewById(R.id.rl_bottom_bar_me).performClick();
        // text() returns "" until the nickname view exists, so this poll runs safely before the Me
        // tab has inflated.
        assertTrue(Idle.until(() -> text(activity, R.id.tv_user_nickname).length() > 0));

        assertEquals(UserManager.getCurrentUser().getNickname(), text(activity, R.id.tv_user_nickname));
        assertEquals("ID:" + UserManager.getCurrentUid(), text(activity, R.id.tv_user_id));
        // One following comes from the follow call above; no one follows this new account, so the
        // follower count is 0.
        assertEquals("1", text(activity, R.id.tv_following_num));
        assertEquals("0", text(activity, R.id.tv_follower_num));
        // Own profile: the settings button shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_settings).getVisibility());
        // Tabs: my videos (none) and the videos I liked (one).
        TabLayout tabs = activity.findViewById(R.id.sl_tabs);
        // The tab badges show counts, 0 own videos and 1 liked video, in each tab's custom view.
        assertEquals("0", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv_tab)).getText().toString());
        assertEquals("1", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tv_tab)).getText().toString());
        tabs.getTabAt(1).select();
        // Only after the second tab is selected is the liked list loaded, so the test polls until
        // exactly one card appears.
        assertTrue(Idle.until(() -> likedCards(activity) == 1));
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view reads as an empty string and not as a NullPointerException, so callers
        // can poll before the view exists.
        return view == null ? "" : view.getText().toString();
    }

    /** Video cards in the liked-videos tab. */
    private static int likedCards(MainActivity activity) {
        // The first UserVideoLikeFragment with a view decides the result; -1 means that fragment
        // or its adapter is not ready yet, so polling goes on.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserVideoLikeFragment && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recycler_view);
                // The list ends with a loading footer.
                return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount() - 1;
            }
        }
        return -1;
    }
}
