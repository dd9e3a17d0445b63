/*
 * Checks the "not interested" action from end to end against the local server. The test first
 * reads the popular list the server returns and waits until a signed-in user and a feed card for
 * one of those videos exist. It then maps the card's title back to the video id. After a long
 * press and the dislike button, it checks the toast and that exactly that id left the feed.
 * Finally it refreshes the feed and keeps refreshing until a finished load no longer contains the
 * id.
 */
package com.calbenor.android.adapter;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.detail.PlayerHost;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.ugc.feed.PopularFeedPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Long-pressing a feed card and choosing "not interested" drops the card, and the server keeps
 * the video out of the viewer's feed when the feed is refreshed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class NotInterestedTest {

    @Test
    public void dislikedVideoLeavesTheFeedAndStaysOutAfterRefresh() throws Exception {
        String server = LocalServer.use();
        JSONArray served = PlayerHost.popular(server);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopularFeedPage feed = PageCacheManager.getInstance().getFeedModel();
        // This is a one-element array so the wait lambda can store the card it finds.
        UgcVideoViewHolder[] card = new UgcVideoViewHolder[1];
        // The card is assigned inside the condition, so when the wait ends, card[0] holds the card
        // that made it true.
        assertTrue(Idle.until(() -> UserManager.getCurrentUser() != null
                && (card[0] = PlayerHost.serverCard(main.getWindow().getDecorView(), served)) != null));
        List<String> before = ids(feed);
        String title = ((TextView) card[0].itemView.findViewById(R.id.tv_video_title)).getText().toString();
        String disliked = null;
        // The title is matched against every served video and the last match wins. If none
        // matches, disliked stays null and the contains check below fails.
        for (int v = 0; v < served.size(); v++) {
            JSONObject video = served.getJSONObject(v).getJSONObject("videoDetail");
            disliked = title.equals(video.getString("title")) ? video.getString("id") : disliked;
        }
        assertTrue(before.contains(disliked));

        assertTrue(card[0].itemView.performLongClick());
        View dislike = card[0].itemView.findViewById(R.id.btn_dislike);
        assertNotNull(dislike);
        dislike.performClick();
        assertEquals(main.getString(com.calbenor.base.R.string.share_dislike), ShadowToast.getTextOfLatestToast());
        // Exactly one item must go; for example, a feed of 10 items becomes 9.
        assertEquals(before.size() - 1, ids(feed).size());
        assertFalse(ids(feed).contains(disliked));

        boolean[] refreshed = new boolean[1];
        feed.addObserver(new DataObserver() {
            @Override
            protected void onLoadFinished(PageRequest request) {
                refreshed[0] = true;
            }
        });
        feed.refresh(true);
        // This is an effectively final copy of disliked so the lambda can use it.
        String gone = disliked;
        assertTrue(Idle.until(() -> {
            // A finished load that is empty or still holds the video does not count. The flag is
            // cleared and another refresh is started. The wait ends only after a load returns
            // items without the disliked id.
            if (refreshed[0] && (ids(feed).isEmpty() || ids(feed).contains(gone))) {
                // The feedback is sent without waiting for an answer, so it may reach the server
                // after this refresh: pull again.
                refreshed[0] = false;
                feed.refresh(true);
            }
            return refreshed[0];
        }));
    }

    /**
     * Returns the video ids of the feed's current items in feed order.
     */
    private static List<String> ids(PopularFeedPage feed) {
        List<String> ids = new ArrayList<>();
        for (Model model : feed.getItems()) {
            ids.add(model.getVideoDetail().id);
        }
        return ids;
    }
}
