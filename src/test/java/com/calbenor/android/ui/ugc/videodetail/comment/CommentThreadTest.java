/*
 * Checks how a long reply thread folds and opens in the detail screen's comment panel, against a
 * local server. The test first posts five replies to the video's first listed comment straight
 * through MGHttpManager. It waits for each answer before sending the next, so the replies arrive
 * one at a time and in order. It then reopens the screen, opens the panel and reads the adapter's
 * items through rows. tapMarker finds the more/close row by its label among the laid-out children
 * and clicks it, and the row lists are compared after each tap.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.entity.comment.CommentResponseAddDel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeListAdapter;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Long threads: the panel shows a comment with its first three replies and a "More replies" row,
 * which opens the whole thread and turns into "Close", which folds it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class CommentThreadTest {

    @Test
    public void longThreadOpensAndFolds() throws Exception {
        LocalServer.use();
        String vid = DetailScreens.videoId("Street food tour");
        DetailScreens.open(vid);
        DetailScreens.awaitGuest();
        UploadFixtures.signIn("talker");
        Entity video = DetailScreens.fetch(vid);
        // The thread root is the first comment the server lists for the video, which the folded
        // list below expects to be "Looks delicious".
        String root = rootCid(vid);
        AtomicInteger sent = new AtomicInteger();
        // Each reply waits for its own confirmation. With n equal to the loop index, the wait for
        // reply 3 ends only once three callbacks have counted.
        for (int i = 1; i <= 5; i++) {
            MGHttpManager.getInstance().addComment(vid, video.userDetail.uid, "reply " + i, root,
                    new MGHttpCallback<CommentResponseAddDel>() {
                        @Override
                        public void handleResponse(CommentResponseAddDel response) {
                            sent.incrementAndGet();
                        }

                        @Override
                        public void onResponseFail(Throwable throwable) {
                            // A failed post throws from the callback instead of counting, so the
                            // count never reaches n and the assertTrue below fails.
                            throw new AssertionError(throwable);
                        }
                    });
            // The lambda needs an effectively final copy of the loop index.
            final int n = i;
            assertTrue(Idle.until(() -> sent.get() == n));
        }

        // The screen is opened again after the posts, so its panel loads the thread with all five
        // replies.
        Activity screen = DetailScreens.open(vid).get();
        screen.findViewById(R.id.comment_layout_right).performClick();
        RecyclerView list = screen.findViewById(R.id.video_detail_recyclerview_id);
        List<String> folded = List.of("Looks delicious", "reply 1", "reply 2", "reply 3", "+");
        // While loading, the list may hold fewer than five rows, so the sublist is cut at its
        // size. The folded thread is the root, its first three replies and a "+" row.
        assertTrue("thread shown", Idle.until(() -> rows(list).subList(0, Math.min(5, rows(list).size())).equals(folded)));

        tapMarker(list, "More replies");
        // Opened, the thread shows all five replies, and the "+" row has become "-".
        assertEquals(List.of("Looks delicious", "reply 1", "reply 2", "reply 3", "reply 4", "reply 5", "-"),
                rows(list).subList(0, 7));
        tapMarker(list, "Close");
        // Closing brings back exactly the five folded rows.
        assertEquals(folded, rows(list).subList(0, 5));
    }

    /** The panel's rows: comment texts, "+" for a "more replies" row and "-" for a "close" row. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (Object item : ((CommentTreeListAdapter) list.getAdapter()).getItems()) {
            CommentItem comment = (CommentItem) item;
            int type = comment.getCommentType();
            // Type 2 maps to "+", type 3 to "-" and every other type to its text. An adapter item
            // that is not a CommentItem would fail the cast above.
            rows.add(type == 2 ? "+" : type == 3 ? "-" : comment.getContent());
        }
        return rows;
    }

    /** Scrolls the panel to the more/close row and taps it. */
    private static void tapMarker(RecyclerView list, String label) {
        // Walks the adapter positions and scrolls each into view, because only laid-out children
        // can be searched for the marker. The first child with a matching label is clicked and the
        // search stops.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            // The condition holds at once; the call is here only so the scroll is laid out before
            // the children are read.
            Idle.until(() -> true);
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView marker = list.getChildAt(i).findViewById(R.id.comment_more_close);
                if (marker != null && label.contentEquals(marker.getText())) {
                    marker.performClick();
                    Idle.until(() -> true);
                    return;
                }
            }
        }
        // Reached only when no position shows the label, for example when "Close" is asked for
        // while the thread is folded.
        throw new AssertionError("no row " + label);
    }

    private static String rootCid(String vid) {
        // Reuses CommentVideoTest.comments, so the root is read from the server rather than from
        // the panel.
        return CommentVideoTest.comments(vid).get(0).getCid();
    }
}
