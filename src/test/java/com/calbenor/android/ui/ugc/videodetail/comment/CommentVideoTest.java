/*
 * Drives the detail screen's comment panel against a local server and checks each change in two
 * places. One is the panel's rows and count label; the other is the list from comments, which uses
 * the same fetchCommentList call as the panel. The steps run in a set order: sign in, open the
 * panel, post and delete two quick comments, post a comment and a reply, like, copy and delete,
 * then open a second video whose panel offers no input. row scrolls the list to its top and
 * searches the laid-out children by text, and menu and chooseInMenu read and click the latest
 * popup window's list. find searches top-level comments and one level of replies.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.comment.CommentResponseItem;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The comment panel of the video detail screen reads the comments, posts a comment and a reply,
 * likes, copies and deletes comments; each change is what the server then lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class, qualifiers = "h800dp")
public class CommentVideoTest {

    @Test
    public void commentPanelReadsPostsRepliesLikesCopiesAndDeletes() throws Exception {
        LocalServer.use();
        String vid = DetailScreens.videoId("Street food tour");
        Activity screen = DetailScreens.open(vid).get();
        DetailScreens.awaitGuest();
        // A guest may interact only a few times before the app asks for a login, so this is a user
        // who signed in.
        UploadFixtures.signIn("commenter");
        TextView commentCount = screen.findViewById(R.id.tv_video_comment_right);
        // The video starts with one comment, "Looks delicious", so each count below is one plus
        // the comments still posted.
        assertEquals("1", commentCount.getText().toString());
        TextView shareCount = screen.findViewById(R.id.tv_video_share_right);
        // The share count is kept only to check that loading the comments leaves it unchanged.
        String shares = shareCount.getText().toString();

        screen.findViewById(R.id.comment_layout_right).performClick();
        RecyclerView list = screen.findViewById(R.id.video_detail_recyclerview_id);
        // row returns null until the panel has bound that row, so the wait ends once the comments
        // are shown.
        assertTrue("comments shown", Idle.until(() -> row(list, "Looks delicious") != null));
        // Loading the comments leaves the share count as it was.
        assertEquals(shares, shareCount.getText().toString());

        // A second comment goes out before the answer to the first is read: both are confirmed,
        // and deleting the second deletes that one on the server, not the first.
        post(screen, "First of two");
        post(screen, "Second of two");
        // The posts are answered asynchronously, so the wait covers both the server list and the
        // panel count, 1 + 2 = 3.
        assertTrue("posted", Idle.until(() -> find(comments(vid), "First of two") != null
                && find(comments(vid), "Second of two") != null
                && "3".equals(commentCount.getText().toString())));
        // Long-pressing a row opens the popup menu that chooseInMenu reads.
        row(list, "Second of two").performLongClick();
        chooseInMenu("Delete");
        assertTrue("second deleted", Idle.until(() -> find(comments(vid), "Second of two") == null));
        // The first comment must survive the second's deletion, which shows the delete used the
        // second comment's id.
        assertNotNull(find(comments(vid), "First of two"));
        row(list, "First of two").performLongClick();
        chooseInMenu("Delete");
        // Both deletions bring the count back to the starting 1.
        assertTrue("first deleted", Idle.until(() -> find(comments(vid), "First of two") == null
                && "1".equals(commentCount.getText().toString())));

        post(screen, "Lovely moves");
        assertTrue("posted", Idle.until(() -> find(comments(vid), "Lovely moves") != null));
        // The server records the signed-in user as the owner of the new comment, and the Delete
        // menu further down is offered for this comment.
        assertEquals(UserManager.getCurrentUid(), find(comments(vid), "Lovely moves").getUid());
        // The original comment plus "Lovely moves" gives 2.
        assertEquals("2", commentCount.getText().toString());

        // Tapping another user's comment starts a reply to it.
        CommentResponseItem sara = find(comments(vid), "Looks delicious");
        row(list, "Looks delicious").performClick();
        // Tapping another user's comment sets the edit field's hint to name its author, so the
        // next post goes out as a reply.
        assertEquals("Reply to Sara", ((EditText) screen.findViewById(R.id.comment_edit)).getHint().toString());
        post(screen, "Agreed, so good");
        assertTrue("replied", Idle.until(() -> find(comments(vid), "Agreed, so good") != null));
        // A reply's ref is the cid of the comment it answers. find also looks inside getReplys, so
        // the reply is found even when it is listed under its parent.
        assertEquals(sara.getCid(), find(comments(vid), "Agreed, so good").getRef());
        assertTrue(Idle.until(() -> row(list, "Agreed, so good") != null));
        // Replies count too: 2 + 1 = 3.
        assertEquals("3", commentCount.getText().toString());

        // The like control sits inside the comment row, so it is looked up within that row view.
        row(list, "Looks delicious").findViewById(R.id.ll_comment_like).performClick();
        assertTrue("comment liked", Idle.until(() -> find(comments(vid), "Looks delicious").getIsLike() == 1));
        // A single like gives a like count of 1, so the comment had no likes before.
        assertEquals(1, find(comments(vid), "Looks delicious").getLikeNum());

        row(list, "Looks delicious").performLongClick();
        // Another user's comment offers Reply where the user's own comment offers Delete, as the
        // later menu shows.
        assertEquals(List.of("Reply", "Copy", "Cancel"), menu());
        chooseInMenu("Copy");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the comment text into the first item of the primary clip.
        assertEquals("Looks delicious", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The own comment offers delete; the server then no longer lists it.
        row(list, "Lovely moves").performLongClick();
        assertEquals(List.of("Delete", "Copy", "Cancel"), menu());
        chooseInMenu("Delete");
        assertTrue("deleted", Idle.until(() -> find(comments(vid), "Lovely moves") == null));
        // The panel can drop the row after the server does, so the row gets its own wait before
        // the null check.
        Idle.until(() -> row(list, "Lovely moves") == null);
        assertNull(row(list, "Lovely moves"));
        // Deleting "Lovely moves" leaves the reply to another comment in place.
        assertNotNull(find(comments(vid), "Agreed, so good"));
        // One comment fewer: 3 - 1 = 2.
        assertEquals("2", commentCount.getText().toString());

        // Karim takes comments only from people he follows: his video offers no input, only the
        // server's reason.
        Activity limited = DetailScreens.open(DetailScreens.videoId("Guitar cover")).get();
        limited.findViewById(R.id.comment_layout_right).performClick();
        TextView hint = limited.findViewById(R.id.comment_limit_hint_text);
        // The hint becomes visible only after the panel's load is answered, hence the wait.
        assertTrue("limited", Idle.until(() -> hint.getVisibility() == View.VISIBLE));
        assertEquals("The author limits who can comment", hint.getText().toString());
        // The allow layout stays gone, so no input is offered.
        assertEquals(View.GONE, limited.findViewById(R.id.comment_allow_layout).getVisibility());
    }

    /**
     * Types into the panel's edit field and clicks post. It does not wait for the server, so
     * callers wait on comments or on the count.
     */
    private static void post(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.comment_edit)).setText(text);
        screen.findViewById(R.id.comment_post).performClick();
    }

    /** The list row showing this comment text, or null; the list is scrolled to its top first. */
    private static View row(RecyclerView list, String text) {
        // Only rows laid out from the top are searched, so a row below the visible height reads as
        // null. The h800dp qualifier gives the list a tall screen.
        list.scrollToPosition(0);
        Idle.until(() -> true);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a content text view are skipped by the null check.
            TextView content = list.getChildAt(i).findViewById(R.id.tv_comment_content);
            if (content != null && text.contentEquals(content.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> menu() {
        // Reads the most recent popup window shown in the app, so it must be called after the long
        // click that opened the menu.
        ListView items = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its label, in menu order.
            labels.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        return labels;
    }

    private static void chooseInMenu(String label) {
        ListView items = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        // The label must be one that menu returns, because its index is the position that is
        // clicked.
        int position = menu().indexOf(label);
        items.performItemClick(null, position, position);
        // Waits until the popup has closed, so the next step sees the effect of the choice rather
        // than an open menu.
        Idle.until(() -> false == Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Comments and replies of the video as the server lists them (the panel's own call). */
    static List<CommentResponseItem> comments(String vid) {
        // The callback fills the reference and the wait below polls it, so the method returns only
        // after the server has answered.
        AtomicReference<List<CommentResponseItem>> answer = new AtomicReference<>();
        MGHttpManager.getInstance().fetchCommentList(vid, "", "",
                new MGHttpCallback<BaseDataApiModel<List<CommentResponseItem>>>() {
                    @Override
                    public void handleResponse(BaseDataApiModel<List<CommentResponseItem>> model) {
                        answer.set(model.getData());
                    }

                    @Override
                    public void onResponseFail(Throwable throwable) {
                        // A failed fetch throws from the callback, so answer stays null and the
                        // assertTrue below fails.
                        throw new AssertionError(throwable);
                    }
                });
        assertTrue(Idle.until(() -> answer.get() != null));
        return answer.get();
    }

    /**
     * Returns the first top-level comment or direct reply whose body equals the text, or null.
     * Replies nested under replies are not searched.
     */
    private static CommentResponseItem find(List<CommentResponseItem> comments, String body) {
        for (CommentResponseItem item : comments) {
            if (body.equals(item.getBody())) {
                return item;
            }
            if (item.getReplys() != null) {
                for (CommentResponseItem reply : item.getReplys()) {
                    if (body.equals(reply.getBody())) {
                        return reply;
                    }
                }
            }
        }
        return null;
    }
}
