/*
 * Saves a draft from the post screen, opens MainActivity on the Me tab, taps the draft card, then
 * the first item in the draft list, and checks that VideoEditActivity receives the same draft. The
 * started-activity queue is cleared after saving, so each later read sees only the navigation
 * under test. find() returns the first visible view with an id, searching depth-first.
 */
package com.calbenor.android.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.ui.activity.VideoEditActivity;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.record.impl.RecordDraftImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ReopenDraftTest {

    @Test
    public void draftCardOnMyProfileOpensTheDraftInTheEditor() throws Exception {
        UploadFixtures.signIn("drafter");
        ActivityController<VideoPostActivity> post = UploadFixtures.openPostScreen();
        ((android.widget.EditText) post.get().findViewById(com.ali.android.R.id.et_title)).setText("unfinished");
        // The draft button saves the draft and finishes the post screen, which is what the wait
        // checks.
        post.get().findViewById(com.ali.android.R.id.ll_draft).performClick();
        assertTrue("draft saved", Idle.until(post.get()::isFinishing));
        // Index 0 is the only draft; the list screen below asserts a count of 1.
        DraftVideoInfo saved = RecordDraftImpl.getInstance().getDrafts().get(0);
        ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();

        // Me tab: the draft card leads to the draft list.
        Intent me = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nav_tab_index", 3);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, me).setup();
        View screen = main.get().getWindow().getDecorView();
        // The card appears after loading, so the test polls for it.
        assertTrue("draft card shown", Idle.until(() -> find(screen, com.ali.android.R.id.ugc_gallery_video_thumbnail) != null));
        find(screen, com.ali.android.R.id.ugc_gallery_video_thumbnail).performClick();
        Intent list = app.getNextStartedActivity();
        assertEquals(VideoDraftActivity.class.getName(), list.getComponent().getClassName());

        ActivityController<VideoDraftActivity> drafts = Robolectric.buildActivity(VideoDraftActivity.class, list).setup();
        GridView grid = drafts.get().findViewById(R.id.ugc_draft_gallery_media);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        // The adapter already counts one item, but grid children exist only after layout, so the
        // test waits for them before tapping.
        Idle.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();

        // The draft of a ten-second recording opens in the editor, as a draft.
        Intent edit = app.getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("draft", edit.getStringExtra("from"));
        // The draft travels as a parcelable under draft_video, inside the bundle extra named
        // bundle.
        DraftVideoInfo opened = edit.getBundleExtra("bundle").getParcelable("draft_video");
        assertNotNull(opened);
        // The path identifies the draft, and the title shows the saved edits came along.
        assertEquals(saved.path, opened.path);
        assertEquals("unfinished", opened.title);
    }

    /**
     * Hidden views are skipped through isShown; returns null when nothing matches.
     */
    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
