/*
 * Signs in an author, uploads a video through the post screen, and goes Settings → Privacy →
 * Comments to switch from all to followed-only, watching the cached state move from 0 to 1. It
 * then asks the server for comment permission as the author and as another user, and expects the
 * other user's addComment to fail. Last, with the cache removed, a new comment screen must show
 * the choice the server keeps. The callback APIs are turned into blocking checks by storing
 * results in AtomicReferences and polling with Idle.until. isSelected reads the selection mark
 * from a row's left drawable.
 */
package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.comment.CommentResponseAddDel;
import com.calbenor.android.entity.comment.QueryCommentResponse;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An author limits comments to people they follow from Settings, privacy, comments; another
 * user is then refused, and the author's choice comes back from the server on a new screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class WhoMayCommentTest {

    @Test
    public void authorLimitsCommentsAndOthersAreRefused() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        User author = UploadFixtures.signIn("comment-author");
        Activity post = UploadFixtures.openPostScreen().get();
        ((EditText) post.findViewById(com.ali.android.R.id.et_title)).setText("who may comment");
        post.findViewById(com.ali.android.R.id.ll_post).performClick();
        // Polls until the first upload task has status 2, the value this test waits for as
        // uploaded.
        assertTrue("uploaded", Idle.until(() -> {
            List<UploadBean> tasks = UploadManager.getInstance().getUploadTasks();
            return !tasks.isEmpty() && tasks.get(0).uploadStatus == 2;
        }));
        // The uploaded video's id is found by its title.
        String vid = DetailScreens.videoId("who may comment");

        Navigation.openSettings(app, null);
        // Each screen is built from the intent the previous step started, so the navigation itself
        // is checked.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        View privacyRow = settings.findViewById(R.id.me_setting_privacy);
        assertEquals(View.VISIBLE, privacyRow.getVisibility());
        privacyRow.performClick();
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        privacy.findViewById(R.id.comment_settings_container).performClick();
        CommentSettingActivity comments = Robolectric.buildActivity(CommentSettingActivity.class,
                Shadows.shadowOf(privacy).getNextStartedActivity()).setup().get();
        // The screen stores its state under comment_setting_state; it reads 0 while everyone may
        // comment.
        assertTrue(Idle.until(() -> SharedPrefsUtils.getInt2("comment_setting_state", -1) == 0));
        assertTrue(isSelected(comments, R.id.comment_allow_all));

        comments.findViewById(R.id.comment_allow_followed).performClick();
        assertTrue(isSelected(comments, R.id.comment_allow_followed));
        assertFalse(isSelected(comments, R.id.comment_allow_all));
        // After choosing followed-only the stored value becomes 1; the test polls because it does
        // not change at once.
        assertTrue(Idle.until(() -> SharedPrefsUtils.getInt2("comment_setting_state", -1) == 1));

        // The author still may comment on their own video.
        assertTrue(mayComment(vid, author.getUid()).isFlag());

        UploadFixtures.signIn("comment-viewer");
        // The owner uid is still the author's; only the signed-in user changed, and this test
        // never has the author follow the viewer.
        QueryCommentResponse refused = mayComment(vid, author.getUid());
        assertFalse(refused.isFlag());
        // A refusal carries a non-empty message as well as the false flag.
        assertFalse(refused.getMsg().isEmpty());
        // Holds the marker string on success or the Throwable on failure; null means no callback
        // has come yet.
        AtomicReference<Object> added = new AtomicReference<>();
        MGHttpManager.getInstance().addComment(vid, "nice", "", "", new MGHttpCallback<CommentResponseAddDel>() {
            @Override
            public void handleResponse(CommentResponseAddDel response) {
                added.set("added");
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                added.set(throwable);
            }
        });
        assertTrue(Idle.until(() -> added.get() != null));
        assertTrue(added.get() instanceof Throwable);

        // On a phone that has not cached the choice, the screen shows what the server keeps.
        UploadFixtures.signIn("comment-author");
        // Removing the cached value makes the new screen take its state from the server.
        SharedPrefsUtils.remove("comment_setting_state");
        CommentSettingActivity again = Robolectric.buildActivity(CommentSettingActivity.class).setup().get();
        // Polls because the server's answer arrives after setup.
        assertTrue(Idle.until(() -> isSelected(again, R.id.comment_allow_followed)));
        assertFalse(isSelected(again, R.id.comment_allow_all));
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable. A row counts as selected only if it
     * has one and it was created from setting_selected, so an unmarked row gives false.
     */
    private static boolean isSelected(Activity screen, int row) {
        Drawable mark = ((TextView) screen.findViewById(row)).getCompoundDrawables()[0];
        return mark != null && Shadows.shadowOf(mark).getCreatedFromResId() == R.drawable.setting_selected;
    }

    /**
     * Blocks until the permission callback arrives and returns its data. A failed call throws an
     * AssertionError from inside the callback instead of returning.
     */
    private static QueryCommentResponse mayComment(String vid, String ownerUid) {
        AtomicReference<BaseDataApiModel<QueryCommentResponse>> answer = new AtomicReference<>();
        MGHttpManager.getInstance().queryCommentPermission(vid, ownerUid,
                new MGHttpCallback<BaseDataApiModel<QueryCommentResponse>>() {
                    @Override
                    public void handleResponse(BaseDataApiModel<QueryCommentResponse> response) {
                        answer.set(response);
                    }

                    @Override
                    public void onResponseFail(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }
                });
        assertTrue(Idle.until(() -> answer.get() != null));
        return answer.get().getData();
    }
}
