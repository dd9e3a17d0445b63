/*
 * Builds a draft folder and its index by hand, then asks RecordDraftImpl for the drafts and checks
 * both the list it returns and what is left on disk. Entries made by draft() are serialized with
 * fastjson into draft_config under the record folder. The video sizes set through write() decide
 * which entries count as usable.
 */
package com.calbenor.android.record.impl;

import android.app.Application;

import com.ali.android.record.bean.DraftVideoInfo;
import com.alibaba.fastjson.JSON;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The draft index as the next start of the app finds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraftStoreTest {

    @Test
    public void startKeepsDraftsWithTheirVideoAndClearsTheRest() throws Exception {
        // The test runs under the plain Application, so the app's own start-up does not run;
        // AppSetup and AppStorage are set up here before any folder is asked for.
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        AppStorage.getInstance().init(RuntimeEnvironment.getApplication());
        File dir = AppStorage.getInstance().getDraftDir();
        // 2048 bytes passes the size check and the 100 bytes below fails it, so the limit lies
        // somewhere between the two; the test fixes no exact value.
        File kept = write(new File(dir, "1.vdraft"), 2048);
        File keptCover = write(new File(dir, "1.icache"), 10);
        File tooSmall = write(new File(dir, "2.vdraft"), 100);
        File tooSmallCover = write(new File(dir, "2.icache"), 10);
        // No index entry names 3.icache, so it is the stray file that must be removed.
        File stray = write(new File(dir, "3.icache"), 10);
        File noCover = write(new File(dir, "4.vdraft"), 2048);
        // Four entries in this order: a usable draft, one whose video is too small, one whose
        // video file was never written, and one with a video but no cover.
        String index = JSON.toJSONString(Arrays.asList(draft(kept, keptCover, "kept"), draft(tooSmall, tooSmallCover, "small"),
                draft(new File(dir, "5.vdraft"), null, "gone"), draft(noCover, null, "no cover")));
        Files.write(new File(AppStorage.getInstance().getRecordDir(), "draft_config").toPath(), index.getBytes(StandardCharsets.UTF_8));

        List<DraftVideoInfo> drafts = RecordDraftImpl.getInstance().getDrafts();

        // Two of the four survive, in index order: the small draft and the one without a video are
        // dropped.
        assertEquals(2, drafts.size());
        assertEquals("kept", drafts.get(0).title);
        assertEquals("no cover", drafts.get(1).title);
        // A draft without a cover gets a new cover path in the draft folder.
        assertEquals(dir, new File(drafts.get(1).imagePath).getParentFile());
        assertTrue(kept.exists() && keptCover.exists() && noCover.exists());
        // Files of dropped drafts and files no draft names are removed, and the index is rewritten.
        assertFalse(tooSmall.exists() || tooSmallCover.exists() || stray.exists());
        String saved = new String(Files.readAllBytes(new File(AppStorage.getInstance().getRecordDir(), "draft_config").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(2, JSON.parseArray(saved, DraftVideoInfo.class).size());
    }

    /**
     * The id is the path's hash, so distinct video paths give distinct ids; a null cover leaves
     * imagePath null, which is the case the no-cover entry needs.
     */
    private static DraftVideoInfo draft(File video, File cover, String title) {
        DraftVideoInfo draft = new DraftVideoInfo();
        draft.path = video.getPath();
        draft.imagePath = cover == null ? null : cover.getPath();
        draft.title = title;
        draft.id = draft.path.hashCode();
        return draft;
    }

    /**
     * Writes size bytes, all zero, replacing any earlier file at that path; only the length
     * matters here.
     */
    private static File write(File file, int size) throws Exception {
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
