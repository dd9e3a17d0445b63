/*
 * Builds notices on the server by acting as several signed-in users, then reads them as the first
 * user. "noticed" comments on a feed video, "fan1" posts ten replies and follows, and "fan2"
 * follows. MainActivity opened on tab 2 must list the two follows as one row and the replies
 * newest first. Tapping the reply row must open the video at my comment. The follows row opens a
 * user list whose rows open profiles. Scrolling to the end, with the fragment's scroll listener
 * called directly, loads a second page, and an empty page then removes the footer. The comment and
 * follow helpers block on their callbacks, so all server state exists before the screen opens.
 */
package com.calbenor.android.ui.ugc.message;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.entity.comment.CommentResponseAddDel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.manager.follow.FollowManager;
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.manager.follow.FollowResponseListener;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.NoticeUserListActivity;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ReadNoticesTest {

    @Test
    public void noticesOfRepliesAndFollowsOpenTheirScreens() throws Exception {
        // I comment on a feed video; a fan replies and follows me, then a second fan follows me.
        Entity video = UploadFixtures.popularFeed().get(0);
        User me = UploadFixtures.signIn("noticed");
        // An empty replyTo makes this a top-level comment. Its id is what the replies and the
        // detail intent refer to.
        String myComment = comment(video, "nice one", "");
        User fan1 = UploadFixtures.signIn("fan1");
        for (int i = 1; i <= 10; i++) {
            comment(video, "thanks " + i, myComment);
        }
        follow(me);
        User fan2 = UploadFixtures.signIn("fan2");
        follow(me);
        // Signing in again as "noticed" makes the notices below the ones addressed to that user.
        UploadFixtures.signIn("noticed");

        // Tab index 2 opens the notices tab.
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nav_tab_index", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, notices).setup();
        assertTrue("notices listed", Idle.until(() -> {
            ListView shown = main.get().findViewById(R.id.lvNotice);
            return shown != null && shown.getChildCount() >= 3;
        }));
        ListView list = main.get().findViewById(R.id.lvNotice);
        // Newest first: the two follows as one row, then the replies (a page holds ten notices).
        View follows = row(list, 0);
        View reply = row(list, 1);
        assertEquals(fan2.getNickname(), text(follows, R.id.tv_title));
        assertEquals(fan1.getNickname(), text(reply, R.id.tv_title));
        assertTrue(text(reply, R.id.tv_desc), text(reply, R.id.tv_desc).contains("thanks 10"));
        // A page holds ten notices: the two follows plus eight replies, "thanks 10" down to
        // "thanks 3". The follows share one row, so 1 + 8 rows are shown.
        assertEquals(1 + 8, rows(list));

        ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        // Earlier launches, such as MainActivity's own, are cleared, so the next intent taken is
        // the one the click started.
        app.clearNextStartedActivities();
        reply.performClick();
        // The reply opens the video with the replied thread first.
        Intent detail = app.getNextStartedActivity();
        assertEquals(video.videoDetail.id, detail.getStringExtra("vid"));
        assertEquals(myComment, detail.getStringExtra("cid"));

        follows.performClick();
        Intent users = app.getNextStartedActivity();
        assertEquals(NoticeUserListActivity.class.getName(), users.getComponent().getClassName());
        ActivityController<NoticeUserListActivity> userList = Robolectric.buildActivity(NoticeUserListActivity.class, users).setup();
        ListView people = userList.get().findViewById(R.id.lvNotice);
        Idle.until(() -> people.getChildCount() >= 2);
        assertEquals(fan2.getNickname(), text(people.getChildAt(0), R.id.itemName));
        assertEquals(fan1.getNickname(), text(people.getChildAt(1), R.id.itemName));
        // Position 1 is fan1, because the user list shows fan2 first. The profile intent's extras
        // must contain fan1's uid.
        people.performItemClick(people.getChildAt(1), 1, 1);
        Intent profile = app.getNextStartedActivity();
        assertTrue(profile.getExtras().toString(), profile.getExtras().toString().contains(fan1.getUid()));

        // Scrolled to its end, the list loads the next page from the last notice it holds; an
        // empty page ends the list.
        MessageFragment fragment = null;
        // The last MessageFragment found is used. If none is found, fragment stays null and
        // scrollToEnd would throw.
        for (android.support.v4.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) {
                fragment = (MessageFragment) f;
            }
        }
        scrollToEnd(list, fragment);
        // The second page holds the two replies left, so 9 + 2 = 11 rows, and the last one is
        // "thanks 1".
        assertTrue("next page", Idle.until(() -> rows(list) == 11));
        assertTrue(text(row(list, 10), R.id.tv_desc).endsWith("thanks 1"));
        scrollToEnd(list, fragment);
        // Loading past the last notice returns an empty page. The footer is then removed and the
        // count stays at 11.
        assertTrue("end of the list", Idle.until(() -> list.getFooterViewsCount() == 0));
        assertEquals(11, rows(list));
    }

    private static View row(ListView list, int position) {
        // ListView keeps only visible children, so the list is scrolled to the position first. The
        // adapter position is then turned into a child index by subtracting the first visible
        // position.
        list.setSelection(position);
        Idle.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int rows(ListView list) {
        // The loading footer is counted by the adapter but is not a notice, so it is subtracted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void scrollToEnd(ListView list, MessageFragment fragment) {
        // The selection goes to the last adapter position, footer included. Once that position is
        // visible, the fragment's listener is called with SCROLL_STATE_IDLE to start the next-page
        // load.
        list.setSelection(list.getAdapter().getCount() - 1);
        Idle.until(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        fragment.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Comments as the comment box does (CommentTreeModel); returns the new comment's id. */
    private static String comment(Entity video, String body, String replyTo) {
        // The callback stores the new comment's id, and the wait ends once it is set. A failed
        // request throws inside the callback instead.
        AtomicReference<String> cid = new AtomicReference<>();
        // The arguments are the video id, the video author's uid, the body and the id of the
        // comment being replied to.
        MGHttpManager.getInstance().addComment(video.videoDetail.id, video.userDetail.uid, body, replyTo,
                new MGHttpCallback<CommentResponseAddDel>() {
                    @Override
                    public void onResponseFail(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }

                    @Override
                    public void handleResponse(CommentResponseAddDel response) {
                        cid.set(response.getCid());
                    }
                });
        assertTrue("commented", Idle.until(() -> cid.get() != null));
        return cid.get();
    }

    private static void follow(User user) {
        AtomicReference<Object> done = new AtomicReference<>();
        // The second argument is 0 here, while FollowFeedTest passes 1.
        FollowManager.getInstance().follow(user.getUid(), 0, new FollowResponseListener() {
            @Override
            public void onResponseSuccess(FollowResponse response) {
                done.set(response);
            }

            @Override
            public void onResponseFailed(Throwable t) {
                throw new AssertionError(t);
            }
        });
        assertTrue("followed", Idle.until(() -> done.get() != null));
    }
}
