/*
 * Tests a failed upload on the Home header, retried once and discarded once.
 * postWithExpiredSession fills the post screen, plants a session cookie for the server's base URL,
 * taps post and returns the task that UploadManager added. The Home activity is built from the
 * intent that posting starts. The test then signs in again and taps retry, checking the status,
 * the popular feed and the dropped draft. Last, it posts a second failing upload and closes its
 * row, checking the task list, the upload file and the uploads table while the draft stays.
 * failedRow searches the whole view tree, so it finds the header row wherever the layout places
 * it.
 */
package com.calbenor.android.ui.widgets.item;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.database.AppDatabase;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class RetryFailedUploadTest {

    @Test
    public void failedUploadIsDiscardedOrRetriedFromTheHomeHeader() throws Exception {
        // An upload that the server refuses (the session it holds has expired there) shows as failed
        // on Home, and its recording is kept as a draft.
        UploadFixtures.signIn("retrier");
        // The same bean is read throughout, because its fields change as the upload moves on.
        UploadBean retried = postWithExpiredSession("first try #again");
        // Posting starts Home, and its intent is the next started activity.
        Intent home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        View screen = main.get().getWindow().getDecorView();
        // The wait needs both the bean's status 3 and a visible retry row, so it checks the model
        // and the screen together.
        assertTrue("upload failed", Idle.until(() -> retried.uploadStatus == 3 && failedRow(screen) != null));
        assertTrue("kept as a draft", Idle.until(() -> draft(retried.draftVideoPath) != null));

        // Signed in again, the user taps retry: the upload goes on to the end, its draft is dropped
        // and the video is listed.
        UploadFixtures.signIn("retrier");
        failedRow(screen).findViewById(R.id.ugc_header_retry).performClick();
        assertTrue("upload finished", Idle.until(() -> retried.uploadStatus == 2));
        // The finished upload is expected first in the popular feed, and its id and title must
        // match the bean.
        Entity listed = UploadFixtures.popularFeed().get(0);
        assertEquals(retried.uploadVideoId, listed.videoDetail.id);
        assertEquals("first try #again", listed.videoDetail.title);
        // Finishing drops the draft, whereas failing kept it.
        assertTrue("draft dropped", Idle.until(() -> draft(retried.draftVideoPath) == null));

        // The next failed upload is discarded with close: its row, files and table row go, its
        // draft stays.
        UploadBean discarded = postWithExpiredSession("second try #again");
        // failedRow returns the first visible retry row, which is now this upload's because the
        // first upload has finished.
        assertTrue("upload failed", Idle.until(() -> discarded.uploadStatus == 3 && failedRow(screen) != null));
        assertTrue("kept as a draft", Idle.until(() -> draft(discarded.draftVideoPath) != null));
        failedRow(screen).findViewById(R.id.ugc_header_close).performClick();
        assertTrue("row removed", Idle.until(() -> failedRow(screen) == null));
        // Close removes the task from UploadManager's list; the check matches by the bean itself.
        assertFalse(UploadManager.getInstance().getUploadTasks().contains(discarded));
        assertTrue("upload files removed", Idle.until(() -> !new File(discarded.uploadVideoPath).exists()
                && uploadRows() == 0));
        // The draft is checked once, after the removals above have been waited for.
        assertNotNull(draft(discarded.draftVideoPath));
    }

    /** Posts a recording with a session cookie that the server does not know (any more). */
    private static UploadBean postWithExpiredSession(String title) {
        ActivityController<VideoPostActivity> post = UploadFixtures.openPostScreen();
        ((EditText) post.get().findViewById(com.ali.android.R.id.et_title)).setText(title);
        HttpUrl server = HttpUrl.parse(ServerUrls.getBaseUrl());
        // The cookie is stored for the base URL, so the upload's requests carry a session the
        // server does not know.
        CookieJarProvider.getInstance().saveFromResponse(server,
                Collections.singletonList(Cookie.parse(server, "session=expired; Path=/; Max-Age=3600")));
        // Counting tasks before the tap lets the wait tell when the new one is added; it is then
        // taken as the last element.
        int before = UploadManager.getInstance().getUploadTasks().size();
        post.get().findViewById(com.ali.android.R.id.ll_post).performClick();
        assertTrue("upload started", Idle.until(() -> UploadManager.getInstance().getUploadTasks().size() == before + 1));
        List<UploadBean> tasks = UploadManager.getInstance().getUploadTasks();
        return tasks.get(tasks.size() - 1);
    }

    /** Rows of the uploads table (Room refuses the main thread). */
    private static int uploadRows() {
        try {
            // The count runs on a new single-thread executor, and get() blocks for its result. Any
            // failure, including one inside the query, becomes an AssertionError.
            return Executors.newSingleThreadExecutor()
                    .submit(() -> AppDatabase.getInstance().getUgcVideoInfoDao().queryAll().size()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static DraftVideoInfo draft(String path) {
        // Drafts are matched by the recording path kept in the upload bean, and the first match is
        // returned.
        for (DraftVideoInfo draft : RecordDraftImpl.getInstance().getDrafts()) {
            if (draft.path.equals(path)) {
                return draft;
            }
        }
        return null;
    }

    /** The header row that shows a failed upload (retry and close visible), or null. */
    private static UGCVideoUploadItem failedRow(View view) {
        // A row counts as failed only when it is shown and its retry button is visible. Otherwise
        // the search goes depth-first into the children and returns the first match.
        if (view instanceof UGCVideoUploadItem && view.isShown()
                && view.findViewById(R.id.ugc_header_retry).getVisibility() == View.VISIBLE) {
            return (UGCVideoUploadItem) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                UGCVideoUploadItem row = failedRow(group.getChildAt(i));
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
