/*
 * Drives the follower and following lists reached from a profile's counts, against the local
 * server. First it opens Layla's followers, found through the "Dance challenge" video. Tapping
 * Follow on Omar's row must then put Omar, alone, in my own following list. Searching that list
 * with "om" shows Omar, and "sar" hides the results. My own follower list must show its empty
 * message. The helpers open screens from the intents Robolectric records, and they read rows by
 * their name_tv text.
 */
package com.calbenor.android.ui.ugc.follow;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The following and follower lists that a profile's counts open, following a user from a list
 * row, and searching the users I follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class MeFollowListTest {

    @Test
    public void followerAndFollowingListsAndSearch() throws Exception {
        LocalServer.use();
        // Layla is the author of the seeded "Dance challenge" video. Her uid is read from that
        // video's detail.
        String layla = DetailScreens.fetch(DetailScreens.videoId("Dance challenge")).userDetail.uid;
        Activity followers = open(1, layla);
        // The app waits for the guest session before any follow tap, as FindFriendsTest also does.
        DetailScreens.awaitGuest();
        RecyclerView list = followers.findViewById(R.id.rv_ugc_videos);
        // The follower list is taken as loaded once two named rows are attached.
        assertTrue("followers shown", Idle.until(() -> names(list).size() == 2));
        assertTrue(names(list).containsAll(List.of("Omar", "Sara")));

        // Following from a row: the row then shows the arrow of a followed user.
        View omar = row(list, "Omar");
        // The follow state is read from the row again on each poll. It is not read from the old
        // omar view, so a rebound row still counts.
        omar.findViewById(R.id.follow_view).performClick();
        assertTrue("followed", Idle.until(() -> row(list, "Omar").findViewById(R.id.tvArrowRight).getVisibility() == View.VISIBLE));

        String me = UserManager.getCurrentUid();
        Activity following = open(0, me);
        RecyclerView mine = following.findViewById(R.id.rv_ugc_videos);
        // The list must be exactly Omar. Sara follows Layla but was never followed by me.
        assertTrue("following shown", Idle.until(() -> names(mine).equals(List.of("Omar"))));

        following.findViewById(R.id.rlSearch).performClick();
        RecyclerView results = following.findViewById(R.id.mSearchRecyclerView);
        EditText input = following.findViewById(R.id.etSearchInput);
        // The search field is treated as open once it is focusable. Text typed before that point
        // would not be checked.
        assertTrue("search open", Idle.until(input::isFocusable));
        input.setText("om");
        assertTrue("found", Idle.until(() -> results.getVisibility() == View.VISIBLE && names(results).equals(List.of("Omar"))));
        input.setText("sar");
        // "sar" matches only Sara, who is not in my following list. So the results view is GONE
        // and viewClick stays visible.
        assertTrue("none", Idle.until(() -> results.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, following.findViewById(R.id.viewClick).getVisibility());

        Activity mine2 = open(1, me);
        // The null check is needed because tv_message may not exist until the list has loaded.
        assertTrue("no followers", Idle.until(() -> mine2.findViewById(R.id.tv_message) != null
                && "No followers yet".contentEquals(((TextView) mine2.findViewById(R.id.tv_message)).getText())));
    }

    /** Opens the user's profile and taps its following (tab 0) or follower (tab 1) count. */
    private static Activity open(int tab, String uid) {
        // openUserInfo only records a started intent under Robolectric. That intent is taken with
        // getNextStartedActivity and built into a real UserInfoActivity.
        Application app = RuntimeEnvironment.getApplication();
        Navigation.openUserInfo(app, uid, "test");
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class, Shadows.shadowOf(app).getNextStartedActivity())
                .setup().get();
        TextView nickname = profile.findViewById(R.id.tv_user_nickname);
        // The count views are tapped only after the profile has loaded, which is when the nickname
        // is no longer empty.
        assertTrue("profile shown", Idle.until(() -> nickname.getText().length() > 0));
        profile.findViewById(tab == 0 ? R.id.ll_following : R.id.ll_follower).performClick();
        // The tap on a count also only records an intent, so the list screen is built from that
        // intent in the same way.
        return Robolectric.buildActivity(UGCMeFollowActivity.class, Shadows.shadowOf(app).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Only the row views attached right now are read, not every adapter item. Children without
     * name_tv, such as loading rows, are skipped.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name_tv);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first attached row whose name_tv text equals the given name. It returns null
     * when there is none, so a caller's findViewById on the result would throw.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name_tv);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
