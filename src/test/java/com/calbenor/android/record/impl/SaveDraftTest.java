/*
 * Opens the post screen through UploadFixtures with nobody signed in, types a title with two
 * hashtags and taps the draft button. The saved draft is then checked three ways: the screen's
 * result and finishing, the list RecordDraftImpl returns, and the copied files plus the index text
 * on disk. The source recording comes from the screen's own launch extra, so the copy is compared
 * with whatever the fixture recorded.
 */
package com.calbenor.android.record.impl;

import android.app.Activity;
import android.widget.EditText;

import com.ali.android.R;
import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class SaveDraftTest {

    @Test
    public void draftKeepsTheRecordingTitleAndTags() throws Exception {
        // Nobody is signed in: saving a draft makes the guest user, as the post screen allows.
        ActivityController<VideoPostActivity> post = UploadFixtures.openPostScreen();
        VideoPostActivity screen = post.get();
        ((EditText) screen.findViewById(R.id.et_title)).setText("for later #sunset #beach");
        screen.findViewById(R.id.ll_draft).performClick();

        // The save completes after the click returns, and the screen finishing is the sign that it
        // is done.
        assertTrue("draft saved", Idle.until(screen::isFinishing));
        assertEquals(9, Shadows.shadowOf((Activity) screen).getResultCode());
        assertTrue(UserManager.getCurrentUser().isGuestUser());
        List<DraftVideoInfo> drafts = RecordDraftImpl.getInstance().getDrafts();
        assertEquals(1, drafts.size());
        DraftVideoInfo draft = drafts.get(0);
        assertEquals("for later #sunset #beach", draft.title);
        assertEquals(new HashSet<>(Arrays.asList("#sunset", "#beach")), new HashSet<>(Arrays.asList(draft.tags)));
        // The recording and its cover are copied into the draft folder, and the draft index on disk
        // names them.
        File video = new File(draft.path);
        assertEquals(AppStorage.getInstance().getDraftDir(), video.getParentFile());
        // The record_video extra is the RecordInfo the fixture launched the screen with; its
        // videoPath is the file the draft copies.
        String recorded = screen.getIntent().<com.ali.android.record.bean.RecordInfo>getParcelableExtra("record_video").videoPath;
        assertArrayEquals(Files.readAllBytes(new File(recorded).toPath()), Files.readAllBytes(video.toPath()));
        assertTrue(new File(draft.imagePath).length() > 0);
        String index = new String(Files.readAllBytes(new File(AppStorage.getInstance().getRecordDir(), "draft_config").toPath()),
                StandardCharsets.UTF_8);
        // Checked as raw text; passing the index as the message prints it if the check fails.
        assertTrue(index, index.contains(draft.path) && index.contains("for later #sunset #beach"));
    }
}
