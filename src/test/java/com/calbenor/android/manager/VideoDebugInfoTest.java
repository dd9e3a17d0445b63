/*
 * Opens the video detail screen for the first popular entry with the debug flag set, then reads
 * the dialog the debug-info view opens. The dialog's message is split into key=value lines and
 * compared with the server's own record. A like made through the screen, confirmed by a
 * LikeManager listener, must show as one more like on the next read. The last part holds the
 * request on a TestScheduler until the activity is destroyed, then checks that no new dialog
 * appears.
 */
package com.calbenor.android.manager;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.detail.PlayerHost;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.manager.fav.LikeManager;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * With the debug flag on, the detail player's debug line shows the server's record of the
 * video, which follows the app's earlier calls (a like); a request still out when the screen is
 * destroyed shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class VideoDebugInfoTest {

    @Test
    public void debugInfoShowsTheServersRecordOfTheVideo() throws Exception {
        String server = LocalServer.use();
        JSONObject entry = PlayerHost.popular(server).getJSONObject(0);
        JSONObject video = entry.getJSONObject("videoDetail");
        // The debug flag is set in preferences before the detail screen starts.
        SharedPrefsUtils.putBoolean("is_debug", true);
        Application app = RuntimeEnvironment.getApplication();
        Navigation.openVideoDetailById(app, video.getString("id"), null);
        ActivityController<VideoPlayActivity> detail = Robolectric.buildActivity(VideoPlayActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        VideoPlayActivity activity = detail.get();
        TextView title = activity.findViewById(R.id.tv_video_title);
        // Waits for the screen to show the video's title and for a current user to exist before
        // any dialog is read or the like is tapped.
        assertTrue(Idle.until(() -> video.getString("title").equals(title.getText().toString())
                && UserManager.getCurrentUser() != null));

        Dialog first = showDebugInfo(activity, null);
        List<String> lines = lines(first);
        assertTrue(lines.contains("id=" + video.getString("id")));
        assertTrue(lines.contains("owner=" + entry.getJSONObject("userDetail").getString("uid")));
        assertTrue(lines.contains("size=" + video.getString("videoSize")));
        assertTrue(lines.contains("likes=" + video.getIntValue("likeCount")));
        first.dismiss();

        // A one-element array lets the listener record its result from inside the anonymous class.
        boolean[] likeConfirmed = new boolean[1];
        LikeManager.getInstance().addListener(new LikeManager.LikeListener() {
            @Override
            public void onLikeChange(String videoId, boolean liked, int likeCount, boolean realTime) {
                likeConfirmed[0] = liked;
            }

            @Override
            public String getVideoId() {
                return video.getString("id");
            }
        });
        activity.findViewById(R.id.tb_video_like_right).performClick();
        // The second read is made only after the listener reports the like as set, so the server
        // already has the new count.
        assertTrue(Idle.until(() -> likeConfirmed[0]));
        Dialog second = showDebugInfo(activity, first);
        assertTrue(lines(second).contains("likes=" + (video.getIntValue("likeCount") + 1)));
        second.dismiss();

        // The request leaves only once the screen is gone: it is bound to end at ON_DESTROY.
        TestScheduler held = new TestScheduler();
        // Any io scheduler asked for while this handler is set gets the held TestScheduler, so the
        // request is queued and not run. The handler is reset right after the click so later work
        // uses the normal scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        activity.findViewById(R.id.tv_debug_video_info).performClick();
        RxJavaPlugins.reset();
        detail.pause().stop().destroy();
        // The queued request runs only now, after destroy. Idling the main looper delivers
        // whatever it posts, and the latest dialog must still be the second one.
        held.triggerActions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    private static Dialog showDebugInfo(VideoPlayActivity activity, Dialog previous) {
        activity.findViewById(R.id.tv_debug_video_info).performClick();
        // Waits until the latest dialog differs from previous; with null as previous, any shown
        // dialog counts.
        assertTrue(Idle.until(() -> ShadowDialog.getLatestDialog() != previous));
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> lines(Dialog dialog) {
        // The dialog's message view holds one key=value per line.
        return Arrays.asList(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().split("\n"));
    }
}
