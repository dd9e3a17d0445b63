/*
 * Drives another user's profile screen end to end against the local server. The navigation call
 * only records a started intent, Robolectric builds UserInfoActivity from that intent, and the
 * test polls until the server's answer has filled the header before it compares each field. Both
 * helpers read views defensively, returning an empty string or -1 while a view, fragment or
 * adapter is not there yet, so they can be polled inside Idle.until without throwing.
 */
package com.calbenor.android.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.userinfo.uservideos.UserVideoNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Another user's profile, opened the way search rows, comments and notices open it, shows that
 * user as the server has them, with their videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class OtherUserProfileTest {

    @Test
    public void profileOfAnotherUserShowsTheServersData() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // Layla, the first user of the server's seed: three videos, two followers, follows one.
        Navigation.openUserInfo(app, "10001", "UGCSearch");
        // Under Robolectric, openUserInfo only records the intent it starts; building the activity
        // from getNextStartedActivity runs it with exactly the extras the navigation put there.
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        // The header is filled asynchronously, and a non-empty nickname means the server's answer
        // has been bound, so the assertions below don't race it.
        assertTrue(Idle.until(() -> text(activity, R.id.tv_user_nickname).length() > 0));

        assertEquals("Layla", text(activity, R.id.tv_user_nickname));
        assertEquals("ID:10001", text(activity, R.id.tv_user_id));
        assertEquals("Dance every day", text(activity, R.id.tv_user_awosome));
        assertEquals("Egypt", text(activity, R.id.tv_user_position));
        assertEquals("1", text(activity, R.id.tv_following_num));
        assertEquals("2", text(activity, R.id.tv_follower_num));
        // Someone else's profile: a back button, no settings.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_user_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_settings).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.sl_tabs);
        // The first tab's custom view carries the count of posted videos, which has to agree with
        // the three cards the list shows.
        assertEquals("3", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv_tab)).getText().toString());
        // The video list loads apart from the header, so its cards are polled rather than read
        // once.
        assertTrue(Idle.until(() -> videoCards(activity) == 3));
    }

    /**
     * An absent view reads as an empty string, so a poll treats it like an unfilled view instead
     * of throwing.
     */
    private static String text(UserInfoActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Video cards in the posted-videos tab. */
    private static int videoCards(UserInfoActivity activity) {
        // Only the posted-videos fragment with a view counts; -1 for a missing fragment or an
        // unset adapter never equals a real count, so the poll keeps going.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserVideoNewFragment && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recycler_view);
                // The list ends with a loading footer.
                return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount() - 1;
            }
        }
        return -1;
    }
}
