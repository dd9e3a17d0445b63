/*
 * Opens the editor on a 5 s clip, then opens, closes and reopens the sticker board before the list
 * has arrived, and taps the first sticker twice. The first tap downloads and unpacks it under the
 * download directory; the second puts a view on the paster layer. Its post intent and the layer
 * bitmap kept by RecordCacheManager are then checked. The main looper and system clock are moved
 * on between taps to clear the editor's click window.
 */
package com.ali.android.record.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.cache.RecordCacheManager;
import com.ali.android.record.manager.StickerViewImpl;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The editor's sticker board lists the server's two stickers; a tap downloads and unpacks one,
 * the next tap places it on the clip, and the post screen gets its name, place in the list and the
 * sticker layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class PlaceStickerTest {

    @Test
    public void aDownloadedStickerIsPlacedAndReachesThePostScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // The ranged downloader checks the free space, which the host's disk reports through StatFs.
        ShadowStatFs.registerStats(AppStorage.getInstance().getDownloadDir(), 1 << 20, 1 << 19, 1 << 19);
        VideoEditActivity edit = Clips.openEditorOnRecording(Clips.clip("clip.mp4", 5000));
        // 600 ms of looper time clears the editor's 500 ms click window after opening.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        edit.findViewById(R.id.edit_btn_paster).performClick();
        // Closed and opened again before the server has answered: each sticker is still listed once.
        edit.onBackPressed();
        // Moves the system clock 600 ms on, past the click window, so the reopening tap is not
        // dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        edit.findViewById(R.id.edit_btn_paster).performClick();
        GridView grid = edit.findViewById(R.id.ugc_edit_paster_list);
        assertTrue("board listed", Idle.until(() -> grid.getAdapter() != null));
        // Two means the two board openings did not list the stickers twice.
        assertEquals(2, grid.getAdapter().getCount());
        // getView with no convertView builds a fresh row; the test clicks that row, not one inside
        // the grid.
        View row = grid.getAdapter().getView(0, null, grid);
        TextView name = row.findViewById(R.id.ugc_paster_name);
        assertEquals("Red", name.getText().toString());

        row.performClick();
        File unpacked = new File(AppStorage.getInstance().getDownloadDir(), "overlay/Red1");
        // The name view's tag is polled; 2 is the value the row holds once the sticker is
        // unpacked.
        assertTrue("downloaded and unpacked", Idle.until(() -> Integer.valueOf(2).equals(name.getTag())));
        assertTrue(new File(unpacked, "config.json").isFile());
        // Still two after the download, so nothing was added to the list.
        assertEquals(2, grid.getAdapter().getCount());
        // The second tap on the same row places the sticker.
        row.performClick();
        ViewGroup stickers = edit.findViewById(R.id.paster_view);
        assertEquals("placed on the clip", 1, stickers.getChildCount());
        View sticker = stickers.getChildAt(0);
        assertTrue(sticker.getTag(R.id.sticker_view_impl) instanceof StickerViewImpl);
        assertTrue("sized from its config", sticker.getLayoutParams().width > 0);

        // Clears the click window again before the post tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        edit.findViewById(R.id.ll_post).performClick();
        Intent post = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPostActivity.class.getName(), post.getComponent().getClassName());
        RecordInfo info = post.getParcelableExtra("record_video");
        assertEquals("Red", info.draftPath);
        // The sticker is at position 0, and the post intent carries "1" for it.
        assertEquals("1", info.uploadToken);
        // The layer the sticker was placed on, drawn for the post screen (no pixels on every host).
        Bitmap layer = RecordCacheManager.getPasterBitmap();
        assertNotNull("sticker layer kept for the post screen", layer);
        // The layer matches the paster view's size.
        assertEquals(stickers.getWidth(), layer.getWidth());
        assertEquals(stickers.getHeight(), layer.getHeight());
    }
}
