/*
 * Drives the recorder end to end under Robolectric. The main screen's record button produces an
 * intent, and that intent is replayed to build the recorder. The recorder's music list is then
 * awaited, laid out by hand, and clicked through. The steps must run in this order, since each
 * click needs the list filled and laid out first.
 */
package com.ali.android.record.ui.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The recorder opened from the main screen's record entry starts on its music tab; the popular
 * list comes from the server, a tapped track is downloaded for its preview, and "use" hands it to
 * the shoot tab.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class PickMusicTest {

    @Test
    public void pickedServerTrackIsDownloadedAndShownOnTheShootTab() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports permissions as denied unless granted, so both are granted before the
        // recorder is built.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.alibaba.vaka.video.R.id.ivNavRecord).performClick();
        // The click only records the started intent; building the recorder from it carries over
        // the same extras.
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, open).setup().get();

        RecyclerView list = recorder.findViewById(R.id.ugc_music_list);
        // The result of Idle.until is asserted, so the test fails if the adapter never holds more
        // than one item.
        assertTrue("popular tracks listed", Idle.until(() -> list.getAdapter().getItemCount() > 1));
        TabLayout tabs = recorder.findViewById(R.id.tab_layout);
        assertTrue("rounded tab indicator", ((GradientDrawable) tabs.getTabSelectedIndicator()).getCornerRadius() > 0);
        layout(list);
        View first = list.getChildAt(0);
        assertEquals("Summer Beat", ((TextView) first.findViewById(R.id.ugc_music_name)).getText().toString());
        first.performClick();
        // The file name is the one the test expects the download to take in the music directory.
        File track = new File(AppStorage.getInstance().getMusicDir(), "55343838532b05411e31de0c4e2db22b");
        // Passes only once the file is exactly 80044 bytes, so a partly written file does not
        // count.
        assertTrue("track downloaded", Idle.until(() -> track.length() == 80044));
        // Laid out again after the download so the row's current add button is the one read.
        layout(list);
        View add = list.getChildAt(0).findViewById(R.id.ugc_music_add_btn);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // Drains the main looper so work posted by the add click runs before the shoot tab's title
        // is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        TextView title = recorder.findViewById(R.id.ugc_record_music_title);
        assertEquals("Summer Beat", title.getText().toString());
        assertTrue(recorder.getSupportFragmentManager().findFragmentById(R.id.record_fragment_content) instanceof VideoRecordFragment);
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out. An exact 1080 by 1920
     * spec gives it a viewport, so getChildAt(0) returns a row.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
