/*
 * Reports a feed video through the detail screen's more menu, choosing "Other" and typing a
 * reason, then checks the server side. The video is found by its title on the local server and its
 * screen is opened once the guest session is ready. The test goes more menu, then Report, then the
 * edit dialog, then submit. reports and feedHas poll the app's own calls afterwards until the
 * report is counted and the video has left the feed.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reporting a video from the detail screen's more menu with a reason of the user's own; the
 * server counts the report and stops showing the reporter the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ReportVideoTest {

    @Test
    public void reportFromMoreMenuWithOwnReason() throws Exception {
        LocalServer.use();
        String vid = DetailScreens.videoId("Best falafel in town");
        Activity screen = DetailScreens.open(vid).get();
        DetailScreens.awaitGuest();

        screen.findViewById(R.id.iv_menu_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof ShareBottomDialog && menu.isShowing());
        RecyclerView functions = menu.findViewById(R.id.recycler_view_function);
        Idle.until(() -> functions.getChildCount() > 0);
        // Every item labelled Report is clicked, with no early exit. contentEquals compares the
        // CharSequence directly, without toString().
        for (int i = 0; i < functions.getChildCount(); i++) {
            if ("Report".contentEquals(((TextView) functions.getChildAt(i).findViewById(R.id.tv_share)).getText())) {
                functions.getChildAt(i).performClick();
            }
        }
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof MageReportDialog && report.isShowing());

        // Only "Other" lets the user write the reason.
        ((RadioGroup) report.findViewById(R.id.report_radio_group)).check(MageReportDialog.ReportType.OTHER_OBJECTION.id);
        report.findViewById(R.id.report_textview).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof MageReportEditContentDialog);
        ((EditText) editor.findViewById(R.id.report_edit_text)).setText("Copied from my channel");
        // After the editor is dismissed, the report's text view shows what was typed, as the next
        // line asserts.
        editor.dismiss();
        assertEquals("Copied from my channel", ((TextView) report.findViewById(R.id.report_textview)).getText().toString());
        report.findViewById(R.id.report_submit).performClick();
        assertEquals("Thanks, your report was sent", ShadowToast.getTextOfLatestToast());

        // The report reaches the server asynchronously, so the count is polled rather than read
        // once.
        assertTrue("report counted", Idle.until(() -> reports(vid) == 1));
        assertTrue(Idle.until(() -> !feedHas(vid)));
    }

    /** Reports of the video as the app's debug screen reads them. */
    private static int reports(String vid) {
        // blockingFirst waits for the first emission of the debug call. The data is an untyped
        // map, and reading "reports" through Number accepts an Integer, a Long or a Double alike.
        Map<?, ?> info = (Map<?, ?>) MGHttpManager.getInstance().fetchDebugVideoInfo(vid).blockingFirst().getData();
        return ((Number) info.get("reports")).intValue();
    }

    /**
     * Looks the video up by its title in the feed. An AssertionError from the lookup counts as
     * absent, and any other error still fails the test.
     */
    private static boolean feedHas(String vid) {
        try {
            DetailScreens.videoId("Best falafel in town");
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
