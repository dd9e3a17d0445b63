/*
 * Recreates the upload table in its version 1 schema and fills it with four uploads that differ in
 * owner, state and whether their file exists. It then starts the main screen and waits for the
 * record module to act on them. The result is checked on both ends: the table keeps only another
 * user's row, and the server's popular feed holds the restored post, whose video downloads byte
 * for byte as recorded.
 */
package com.calbenor.android.record.impl;

import android.database.sqlite.SQLiteDatabase;

import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.database.AppDatabase;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Uploads that the last run of the app left in its table when it was closed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class RestoreUploadTest {

    @Test
    public void unfinishedUploadOfTheSignedInUserResumesAtStart() throws Exception {
        // The table as version 1 of the app left it: the rows below go in after the upgrade.
        File table = RuntimeEnvironment.getApplication().getDatabasePath("vaka.db");
        // openOrCreateDatabase fails when the database folder does not exist yet, as in a fresh
        // test environment.
        table.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(table, null);
        v1.execSQL("CREATE TABLE `ugc_video_info` (`id` INTEGER NOT NULL, `coverPath` TEXT, `videoLength` INTEGER NOT NULL, `coverLength` INTEGER NOT NULL, `uploadVideoLength` INTEGER NOT NULL, `uploadCoverLength` INTEGER NOT NULL, `videoPath` TEXT, `videoMd5` TEXT, `coverMd5` TEXT, `title` TEXT, `hashtag` TEXT, `state` INTEGER NOT NULL, `from` TEXT, `uid` TEXT, `duration` INTEGER NOT NULL, `longitude` TEXT, `latitude` TEXT, `musicId` INTEGER NOT NULL, `musicTitle` TEXT, `uploadUrl` TEXT, `token` TEXT, `pickCover` INTEGER NOT NULL, `isFrontCamera` INTEGER NOT NULL, `srcType` TEXT, `args` TEXT, `saveToMedia` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The stored version 1 makes Room run its upgrade when AppDatabase opens the file;
        // privateStatus, set in row(), is not a column here, so the inserts only work after that
        // upgrade.
        v1.setVersion(1);
        v1.close();
        User me = UploadFixtures.signIn("restorer");
        File dir = AppStorage.getInstance().getUploadDir();
        // A recording larger than one 512 KiB chunk.
        byte[] recording = new byte[1_200_000];
        // The fixed seed makes the bytes repeatable, and random content makes the final comparison
        // fail if any chunk is lost or reordered; 1,200,000 bytes is two full 524,288-byte chunks
        // plus 151,424, so three chunks.
        new Random(7).nextBytes(recording);
        File mine = new File(dir, "mine.mp4");
        Files.write(mine.toPath(), recording);
        File others = write(new File(dir, "other.mp4"));
        File finished = write(new File(dir, "finished.mp4"));
        onWorker(() -> {
            // Rows 1, 2 and 4 share state 2 and only row 3 has state 3; row 4 names lost.mp4,
            // which is never written, and the wait below expects that row to be gone too.
            AppDatabase.getInstance().getUgcVideoInfoDao().insert(row(1, mine, me.getUid(), 2, "back again #restored"));
            AppDatabase.getInstance().getUgcVideoInfoDao().insert(row(2, others, "someone-else", 2, "not mine"));
            AppDatabase.getInstance().getUgcVideoInfoDao().insert(row(3, finished, me.getUid(), 3, "done"));
            AppDatabase.getInstance().getUgcVideoInfoDao().insert(row(4, new File(dir, "lost.mp4"), me.getUid(), 2, "lost"));
            return null;
        });

        // The app comes to the foreground: the record module starts and picks the uploads up.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the table holds just row 2: row 1 posted, row 3 cleared with its file, row 4
        // dropped, and the other user's row left waiting.
        assertTrue("upload resumed and finished", Idle.until(() -> {
            // Each poll queries on a worker thread, for the same reason the inserts do.
            List<UgcVideoInfo> rows = onWorker(() -> AppDatabase.getInstance().getUgcVideoInfoDao().queryAll());
            return rows.size() == 1 && rows.get(0).id == 2;
        }));
        // The restored upload is expected as the first entry of the popular feed.
        Entity posted = UploadFixtures.popularFeed().get(0);
        assertEquals("back again #restored", posted.videoDetail.title);
        assertEquals(me.getUid(), posted.userDetail.uid);
        File fetched = new File(AppStorage.getInstance().getDownloadDir(), "fetched.mp4");
        UploadFixtures.downloadVideo(posted.videoDetail.playUrl, fetched.getPath());
        assertArrayEquals(recording, Files.readAllBytes(fetched.toPath()));
        // The finished upload's file goes with its row; another user's upload waits for them.
        assertFalse(finished.exists());
        assertTrue(others.exists());
    }

    /**
     * The cover path is the video path plus .icache; no such file is written.
     */
    private static UgcVideoInfo row(long id, File video, String uid, int state, String title) {
        UgcVideoInfo info = new UgcVideoInfo();
        info.id = id;
        info.videoPath = video.getPath();
        info.coverPath = video.getPath() + ".icache";
        info.uid = uid;
        info.state = state;
        info.title = title;
        info.hashtag = "restored";
        info.from = "record";
        info.privateStatus = "anybody";
        return info;
    }

    private static File write(File file) throws Exception {
        Files.write(file.toPath(), new byte[4096]);
        return file;
    }

    /** Room refuses the main thread. */
    private static <T> T onWorker(Callable<T> work) {
        try {
            // get() blocks until the work finishes, so the inserts are done before the screen
            // starts; any failure, including one thrown by the work, becomes an AssertionError
            // that fails the test.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
