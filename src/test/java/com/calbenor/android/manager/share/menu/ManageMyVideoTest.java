/*
 * Checks the owner's more menu on the detail screen through three changes: private, public again,
 * and delete. After each change it checks the screen, the detail call and the popular feed. The
 * test signs in, posts a clip through the post screen from UploadFixtures, and waits for the
 * upload. It then opens that clip's detail screen. openMenu and choose both act on whichever
 * dialog is latest, so each must run right after the click that opened it.
 */
package com.calbenor.android.manager.share.menu;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.manager.share.dialog.CommonDialog;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The owner's more menu on the video detail screen makes the video private and public again
 * and deletes it; the popular feed and the detail call follow each change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ManageMyVideoTest {

    @Test
    public void makePrivateMakePublicAndDelete() throws Exception {
        LocalServer.use();
        // A detail screen is opened and the guest session awaited before signing in as owner.
        DetailScreens.open(DetailScreens.videoId("Drum session"));
        DetailScreens.awaitGuest();
        UploadFixtures.signIn("owner");
        Activity post = UploadFixtures.openPostScreen().get();
        ((EditText) post.findViewById(com.ali.android.R.id.et_title)).setText("my own clip");
        post.findViewById(com.ali.android.R.id.ll_post).performClick();
        // Polls the first upload task until its uploadStatus is 2; an empty task list keeps the
        // wait going.
        assertTrue("uploaded", Idle.until(() -> {
            List<UploadBean> tasks = UploadManager.getInstance().getUploadTasks();
            return !tasks.isEmpty() && tasks.get(0).uploadStatus == 2;
        }));
        // The posted clip is found in the feed by the title typed on the post screen.
        String vid = DetailScreens.videoId("my own clip");
        Activity screen = DetailScreens.open(vid).get();

        // The owner's menu adds Delete and Make private after the three items every viewer gets.
        assertEquals(List.of("Copy link", "Not interested", "Report", "Delete", "Make private"), openMenu(screen));
        choose("Make private");
        // The change applies only once the confirmation's OK is clicked.
        CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_ok).performClick();
        View privateTag = screen.findViewById(R.id.layout_video_private);
        assertTrue("private", Idle.until(() -> privateTag.getVisibility() == View.VISIBLE));
        // The detail call confirms the server state, not just the private tag shown on screen.
        assertEquals("private", DetailScreens.fetch(vid).videoDetail.privateStatus);
        assertFalse(inFeed("my own clip"));

        // A private video offers no sharing and no "make private", but a hint that makes it public.
        assertEquals(List.of("Not interested", "Report", "Delete"), openMenu(screen));
        // The private hint on the sheet opens the same kind of confirmation, and its OK makes the
        // video public.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_private).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_ok).performClick();
        assertTrue("public", Idle.until(() -> privateTag.getVisibility() == View.GONE));
        assertTrue(inFeed("my own clip"));

        openMenu(screen);
        choose("Delete");
        Dialog delete = ShadowDialog.getLatestDialog();
        // The destructive action is the dialog's left button, so its label is checked before it is
        // clicked.
        assertEquals("Delete", ((TextView) delete.findViewById(R.id.btnLeft)).getText().toString());
        delete.findViewById(R.id.btnLeft).performClick();
        // Deleting finishes the detail screen; afterwards the detail fetch returns null and the
        // feed lookup fails.
        assertTrue("deleted", Idle.until(screen::isFinishing));
        assertNull(DetailScreens.fetch(vid));
        assertFalse(inFeed("my own clip"));
    }

    /** Opens the more menu and returns the labels of its function row. */
    private static List<String> openMenu(Activity screen) {
        // The click opens a new sheet, and the dialog read next is the latest one, so nothing may
        // open another dialog in between. The wait lets the rows lay out before the labels are
        // read.
        screen.findViewById(R.id.iv_menu_more).performClick();
        RecyclerView functions = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_function);
        Idle.until(() -> functions.getChildCount() > 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < functions.getChildCount(); i++) {
            labels.add(((TextView) functions.getChildAt(i).findViewById(R.id.tv_share)).getText().toString());
        }
        return labels;
    }

    /**
     * Clicks the first item whose label matches on the latest dialog's function row. A missing
     * label fails with the label named.
     */
    private static void choose(String label) {
        RecyclerView functions = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_function);
        for (int i = 0; i < functions.getChildCount(); i++) {
            if (label.contentEquals(((TextView) functions.getChildAt(i).findViewById(R.id.tv_share)).getText())) {
                functions.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /**
     * Looks the title up in the feed; an AssertionError from the lookup counts as not in the feed.
     */
    private static boolean inFeed(String title) {
        try {
            DetailScreens.videoId(title);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
