/*
 * Runs three searches in turn on the search screen's one query field and list. An empty query must
 * only show a tip. A query with no match must show the empty state. A partial name must list the
 * matching user, and tapping that row opens the profile. Each search is sent the way the keyboard
 * sends it, through the editor's search action.
 */
package com.calbenor.android.ui.ugc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The search screen (opened from Discover's search box) finds users by name on the server and
 * opens a found user's profile; an empty query only shows a tip, a query without matches the empty
 * state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class SearchUsersTest {

    @Test
    public void searchFindsUsersByNameAndOpensTheirProfile() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Navigation.openSearch(app);
        UGCSearchActivity activity = Robolectric.buildActivity(UGCSearchActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        EditText query = activity.findViewById(R.id.etSearch);
        RecyclerView list = activity.findViewById(R.id.rv_ugc_videos);

        // With the field still empty, the tip toast is shown during the action itself, so no wait
        // is needed.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a search word", ShadowToast.getTextOfLatestToast());

        query.setText("zzz");
        // Setting the text alone does nothing; only the search action sends the query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Idle.until(() -> {
            TextView message = activity.findViewById(R.id.tv_message);
            // The empty-state view may be inflated only after the reply comes back, so it is
            // looked up again on each poll and may be null.
            return message != null && message.isShown() && "No results".contentEquals(message.getText());
        }));

        // Upper-case "LA" still finds user 10001, so the match is not case-sensitive and works on
        // part of the name.
        query.setText("LA");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the first bound child is a user row, identified by its name view, since the
        // list can show other views while results load.
        assertTrue(Idle.until(() -> list.isShown() && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.name_tv) != null));
        View row = list.getChildAt(0);
        assertEquals("Layla", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("ID: 10001", ((TextView) row.findViewById(R.id.id_tv)).getText().toString());
        // One user matches, then the list's footer.
        assertEquals(2, list.getAdapter().getItemCount());

        row.performClick();
        Intent profile = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened with the user's id as a string extra.
        assertEquals("10001", profile.getStringExtra("user_id"));
    }
}
