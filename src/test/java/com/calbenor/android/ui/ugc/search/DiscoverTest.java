/*
 * Drives Home's Discover tab against the seed data. The tests read rows through the list adapter's
 * hashtag items and find on-screen rows by scrolling. The test checks the ranking and one row's
 * contents, then opens a hashtag page and a video from a row. It then scrolls to the end so the
 * next page loads, and finally opens a music page. The helpers share one rule: a row's title is
 * the item's text without its sign, and rows are matched by that exact text.
 */
package com.calbenor.android.ui.ugc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.entity.hashtag.HashTagItem;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.ugc.music.MusicTopicActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Discover page of Home lists the server's trending hashtags and music, most viewed first,
 * pages on when scrolled to the end, and opens a hashtag or music page from a row, or a video of the
 * row in the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class DiscoverTest {

    @Test
    public void discoverListsTrendingHashtagsAndMusic() throws Exception {
        LocalServer.use();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tabs appear only after MainActivity finishes its startup work, so the test
        // waits for them before selecting one.
        assertTrue(Idle.until(() -> activity.findViewById(R.id.tabs_home) != null));
        ((TabLayout) activity.findViewById(R.id.tabs_home)).getTabAt(1).select();
        RecyclerView list = activity.findViewById(R.id.rv_ugc_videos);
        // Waits for at least five hashtag rows, which is the size of the first page checked below.
        assertTrue(Idle.until(() -> titles(list).size() >= 5));

        // Ranked by views over the seed's videos; every row has at least three videos.
        assertEquals(Arrays.asList("music", "food", "fun", "dance", "Summer Beat"), titles(list));
        View first = row(list, "music");
        // The count and the hot marker are read from the row's own views, so the row must be bound
        // on screen, which row() makes sure of.
        assertEquals("3", ((TextView) first.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_hot).getVisibility());

        first.findViewById(R.id.ll_hash_tag).performClick();
        // Each click starts one activity, and each started intent is read at once, so the next
        // read sees only the next click's intent.
        Intent topic = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(item(list, "music").id, topic.getStringExtra("id"));
        // A cover other than the first opens that video in the player, on the hashtag's list.
        first.findViewById(R.id.iv_cover_2).performClick();
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        // Data type 4 is the same key used below to read the player's list from PageCacheManager.
        // The player gets the row's list of videos and is not given a single video.
        assertEquals(4, player.getIntExtra("data_type", -1));
        // iv_cover_2 is the second cover, so the position is zero-based 1.
        assertEquals(1, player.getIntExtra("position", -1));
        // The cached page for type 4 and this hashtag id must hold the row's videos in the same
        // order. Here its second item matches the row's second entity.
        assertEquals(item(list, "music").entities.get(1).videoDetail.id, PageCacheManager.getInstance()
                .getPage(4, null, item(list, "music").id, null).getItems().get(1).getVideoDetail().id);

        // The end of the list asks for the next page; music with fewer than three videos is left out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Six rows in total means one row was added on the second page, because music under three
        // videos is not listed.
        assertTrue(Idle.until(() -> titles(list).size() == 6));
        assertEquals("travel", titles(list).get(5));

        View music = row(list, "Summer Beat");
        music.findViewById(R.id.ll_hash_tag).performClick();
        Intent musicPage = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicTopicActivity.class.getName(), musicPage.getComponent().getClassName());
        // The music row carries the track's id, 1, which is the same id the music page tests use.
        assertEquals("1", musicPage.getStringExtra("id"));
    }

    /**
     * The adapter also holds items that are not hashtags, such as the list's footer, so only
     * TYPE_HASH_TAG items are kept, in adapter order.
     */
    private static List<HashTagItem> items(RecyclerView list) {
        List<HashTagItem> items = new ArrayList<>();
        for (Object item : ((SearchResultAdapter) list.getAdapter()).getItems()) {
            if (((SearchItem) item).type == SearchItem.TYPE_HASH_TAG) {
                items.add((HashTagItem) ((SearchItem) item).data);
            }
        }
        return items;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (HashTagItem item : items(list)) {
            // Titles drop the sign, so a music row is matched by the track's name and a hashtag
            // row by its name without '#'.
            titles.add(item.getHashTagWithoutSign());
        }
        return titles;
    }

    private static HashTagItem item(RecyclerView list, String title) {
        // If the title is not listed, indexOf returns -1 and get throws, which ends the test.
        return items(list).get(titles(list).indexOf(title));
    }

    /** The row showing this title, scrolled into view. */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling one position at a time and idling lets the RecyclerView lay out and bind
            // that part of the list before its children are searched.
            list.scrollToPosition(i);
            Idle.until(() -> true);
            // Only attached children exist as views, so each pass checks whatever is on screen;
            // rows without the label, such as the footer, are skipped.
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView label = list.getChildAt(c).findViewById(R.id.tv_hash_tag);
                if (label != null && title.contentEquals(label.getText())) {
                    return list.getChildAt(c);
                }
            }
        }
        // Reached only after every adapter position has been scrolled to without finding the
        // title.
        throw new AssertionError("no row " + title);
    }
}
