/*
 * Runs the share flow on the video detail screen under Robolectric and checks each step. The test
 * opens the screen for a seed video and taps share. It reads the sheet's two rows with titles and
 * picks "More" with tap. It then checks the chooser intent and resolves its text to a page with
 * linkedPage. Last, it fires the chooser's result sender and waits for the count on screen, then
 * polls the server's detail call until it reports one share. Every wait goes through Idle.until,
 * because the screen, the sheet and the network calls all finish asynchronously.
 */
package com.calbenor.android.manager.share;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.manager.share.dialog.ShareBottomDialog;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the video screen the user taps share, picks "More" in the share sheet and then an app in
 * the system chooser; the text links to the video's page, and once the chooser names the app
 * the share is counted, on screen and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ShareVideoTest {

    /** "Morning dance", a seed video of another user. */
    private static final String VIDEO = "10005";

    /**
     * Reads the tv_share label of each child the RecyclerView has laid out, in order. Callers
     * first wait for getChildCount() > 0, because an unlaid list yields an empty list.
     */
    static List<String> titles(RecyclerView row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            titles.add(((TextView) row.getChildAt(i).findViewById(R.id.tv_share)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the first child whose label equals title exactly and stops there.
     */
    static void tap(RecyclerView row, String title) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (title.equals(((TextView) row.getChildAt(i).findViewById(R.id.tv_share)).getText().toString())) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        // With no match the error names the labels that were present, for example "More not in [A,
        // B]", so a changed sheet is easy to read from the failure.
        throw new AssertionError(title + " not in " + titles(row));
    }

    /**
     * The page a shared text links to after the prefix: the server's short link is followed; a text
     * sent with the full link (the short link did not come back within the app's 500 ms) names it.
     */
    static Uri linkedPage(String text, String prefix) throws IOException {
        // The whole text must be the quoted prefix followed by a single run of non-space
        // characters that begins with http. Trailing words make matches() fail. Pattern.quote
        // keeps characters such as "." in the prefix literal.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(http\\S+)").matcher(text);
        assertTrue(text, m.matches());
        Uri link = Uri.parse(m.group(1));
        // Only a path beginning with /s/ is taken for a short link; any other link is already the
        // page and is returned unchanged.
        if (!link.getPath().startsWith("/s/")) {
            return link;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(m.group(1)).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read directly;
        // following them would hand back the final page's response instead.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    @Test
    public void shareThroughTheSystemChooser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The call only starts an intent, and Robolectric records it without launching anything,
        // so the activity is built from that recorded intent.
        Navigation.openVideoDetailById(app, VIDEO, null);
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertTrue(Idle.until(() -> screen.findViewById(R.id.share_layout_right) != null
                && screen.findViewById(R.id.share_layout_right).isShown()));
        TextView count = screen.findViewById(R.id.tv_video_share_right);
        // Before any share the count shows the placeholder string rather than a number.
        assertEquals(app.getString(com.calbenor.base.R.string.ugc_video_share), count.getText().toString());

        screen.findViewById(R.id.share_layout_right).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareBottomDialog && sheet.isShowing());
        RecyclerView platforms = sheet.findViewById(R.id.recycler_view_share);
        Idle.until(() -> platforms.getChildCount() > 0);
        // No messaging app is installed here: Facebook and the system share remain.
        assertEquals("[Facebook, More]", titles(platforms).toString());
        assertEquals("[Copy link, Not interested, Report]", titles(sheet.findViewById(R.id.recycler_view_function)).toString());
        tap(platforms, "More");
        // Picking an app in the sheet closes it before the chooser opens.
        assertFalse(sheet.isShowing());

        // The lambda cannot assign a local variable, so a one-element array carries the started
        // intent out of the poll.
        Intent[] started = new Intent[1];
        assertTrue(Idle.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits on the target intent wrapped under EXTRA_INTENT, not on the chooser
        // itself.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Uri page = linkedPage(text, "Watch this video by Layla on Vaka: ");
        assertEquals("/share/video/" + VIDEO, page.getPath());
        // The ref query parameter records which route the share took; the system chooser is tagged
        // "system".
        assertEquals("system", page.getQueryParameter("ref"));
        // Not counted until the user has picked an app.
        assertEquals(app.getString(com.calbenor.base.R.string.ugc_video_share), count.getText().toString());

        // The chooser tells the app which app was picked.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending the chooser's IntentSender with EXTRA_CHOSEN_COMPONENT stands in for the
        // platform reporting the pick. Any component name works here.
        picked.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Send")), null, null);
        assertTrue(Idle.until(() -> "1".equals(count.getText().toString())));

        // The server counted it too, as the app's own video call shows.
        int[] shares = {-1};
        // In shares, -1 means no answer yet and any other value is the count from the last answer.
        MGHttpCallback<FeedResponse> detail = new MGHttpCallback<FeedResponse>() {
            @Override
            public void handleResponse(FeedResponse response) {
                // The share count is read from the first entity of the detail response.
                shares[0] = new MGVideoInfo(response.entities.get(0)).getShareCount();
            }

            @Override
            public void onResponseFail(Throwable e) {
                throw new AssertionError(e);
            }
        };
        MGHttpManager.getInstance().fetchVideoDetail(VIDEO, detail);
        // The report and this call go out side by side: asked again while the answer came first.
        assertTrue(Idle.until(() -> {
            // If an answer shows 0, it beat the report, so the request is sent again. For example,
            // answers of 0 then 1 give reset, re-request, then true.
            if (shares[0] == 0) {
                shares[0] = -1;
                MGHttpManager.getInstance().fetchVideoDetail(VIDEO, detail);
            }
            return shares[0] == 1;
        }));
    }
}
