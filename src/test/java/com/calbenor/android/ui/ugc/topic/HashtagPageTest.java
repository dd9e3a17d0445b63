/*
 * Opens the seed's hashtag 10006 and checks its head fields, its list of videos, and the link from
 * the creator's avatar to the creator's profile. It then opens an id the server does not know and
 * checks that only the error view shows. Both pages are built from intents that
 * Navigation.openTopic records on the application, and each intent is read right after its call.
 */
package com.calbenor.android.ui.ugc.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

/**
 * A hashtag page shows the server's hashtag head (name, counts, brief) and its videos, and leads
 * to its creator; a hashtag the server does not know shows the error view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class HashtagPageTest {

    @Test
    public void hashtagPageShowsItsHeadAndVideos() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // #dance in the server's seed: Layla's three dance videos, two likes among them.
        Navigation.openTopic(app, "10006", "discover");
        TopicActivity activity = Robolectric.buildActivity(TopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        // The head fields fill in when the server replies, so the test waits for the name before
        // it checks the counts and the brief.
        assertTrue(Idle.until(() -> text(activity, R.id.tv_hash_tag).length() > 0));
        assertEquals("dance", text(activity, R.id.tv_hash_tag));
        // Counts are shown as plain numbers, with no unit or label.
        assertEquals("3", text(activity, R.id.tv_video_num));
        assertEquals("2", text(activity, R.id.tv_likes_num));
        assertEquals("Videos tagged #dance", text(activity, R.id.topic_desc));
        RecyclerView videos = activity.findViewById(R.id.recycler_view);
        // Three video cards, then the list's footer.
        assertTrue(Idle.until(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 4));

        // The avatar in the head belongs to the hashtag's creator, here user 10001.
        activity.findViewById(R.id.iv_avatar).performClick();
        Intent creator = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), creator.getComponent().getClassName());
        assertEquals("10001", creator.getStringExtra("user_id"));

        // An id the server does not know yields the error state, not an empty page.
        Navigation.openTopic(app, "999999", "discover");
        TopicActivity unknown = Robolectric.buildActivity(TopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(Idle.until(() -> unknown.findViewById(R.id.topic_content_error_layout).getVisibility() == View.VISIBLE));
        // When the error layout shows, the content root is gone, so the two views never show
        // together.
        assertEquals(View.GONE, unknown.findViewById(R.id.sl_root).getVisibility());
    }

    /**
     * Assumes the id belongs to a TextView in the activity; a missing view fails with an
     * exception.
     */
    private static String text(TopicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
