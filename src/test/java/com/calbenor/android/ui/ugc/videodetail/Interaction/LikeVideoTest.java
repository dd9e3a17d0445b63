/*
 * Runs a guest's likes on one seed video through the detail screen and checks each step against
 * the server with DetailScreens.fetch. After each tap the test waits until LikeManager stops
 * reporting the video as processing, which orders the server read after the request. The steps
 * cover a heart click, a reload, an unlike, two double taps, and the guest limit, where a further
 * tap shows a LoginDialog and changes nothing; a freshly opened screen then shows a new dialog.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.core.manager.user.LoginDialog;
import com.calbenor.android.manager.fav.LikeManager;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The heart and a double tap on the video detail screen like and unlike the video on the server,
 * as the guest the app registers for itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class LikeVideoTest {

    @Test
    public void heartAndDoubleTapLikeTheVideoOnTheServer() throws Exception {
        LocalServer.use();
        String vid = DetailScreens.videoId("Sunset by the sea");
        Activity screen = DetailScreens.open(vid).get();
        // Taps are made only once the guest exists, so every like is sent as that guest.
        DetailScreens.awaitGuest();
        TextView count = screen.findViewById(R.id.tv_video_like_right);
        ImageView heart = screen.findViewById(R.id.tb_video_like_right);
        // With no likes the counter shows the word Like instead of a number.
        assertEquals("Like", count.getText().toString());

        heart.performClick();
        assertTrue(Idle.until(() -> !LikeManager.getInstance().isProcessing(vid)));
        assertEquals("1", count.getText().toString());
        // The heart's state is read from the resource its drawable was created from.
        assertEquals(R.drawable.detail_liked, Shadows.shadowOf(heart.getDrawable()).getCreatedFromResId());
        // A later visit shows the like the server kept for this viewer.
        Activity again = DetailScreens.open(vid).get();
        assertEquals("1", ((TextView) again.findViewById(R.id.tv_video_like_right)).getText().toString());
        ImageView againHeart = again.findViewById(R.id.tb_video_like_right);
        assertEquals(R.drawable.detail_liked, Shadows.shadowOf(againHeart.getDrawable()).getCreatedFromResId());

        againHeart.performClick();
        assertTrue(Idle.until(() -> !LikeManager.getInstance().isProcessing(vid)));
        VideoDetail unliked = DetailScreens.fetch(vid).videoDetail;
        // The unlike on the second screen clears the like on the server and brings the count back
        // to 0.
        assertEquals(false, unliked.like);
        assertEquals(0, unliked.likeCount);

        // A double tap likes; a second double tap on a liked video never unlikes it.
        doubleTap(again);
        assertTrue(Idle.until(() -> !LikeManager.getInstance().isProcessing(vid)));
        assertTrue(DetailScreens.fetch(vid).videoDetail.like);
        doubleTap(again);
        // The second double tap should send nothing, so there may be nothing to wait for, and this
        // wait is not asserted.
        Idle.until(() -> !LikeManager.getInstance().isProcessing(vid));
        VideoDetail liked = DetailScreens.fetch(vid).videoDetail;
        assertTrue(liked.like);
        // A count of 1 after two double taps shows the second one sent no unlike.
        assertEquals(1, liked.likeCount);

        // A guest gets three likes (online config max_guest_interaction); after that a tap asks
        // for a login and leaves the server as it was.
        againHeart.performClick();
        assertTrue(Idle.until(() -> !LikeManager.getInstance().isProcessing(vid)));
        againHeart.performClick();
        assertTrue(Idle.until(() -> !LikeManager.getInstance().isProcessing(vid)));
        assertTrue(DetailScreens.fetch(vid).videoDetail.like);
        againHeart.performClick();
        // The latest dialog right after the click must be the login dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        // Not asserted, because a refused tap may leave nothing in progress to wait for.
        Idle.until(() -> false == LikeManager.getInstance().isProcessing(vid));
        assertTrue(DetailScreens.fetch(vid).videoDetail.like);

        // The screen finishes while the dialog is open; a tap on the next screen asks again.
        again.finish();
        // The next screen's heart has to open its own dialog instead of reusing the one tied to
        // the finished screen.
        DetailScreens.open(vid).get().findViewById(R.id.tb_video_like_right).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next != login && next instanceof LoginDialog && next.isShowing());
    }

    private static void doubleTap(Activity activity) {
        // Touches go to the centre of the content view's first child.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
        // Each row holds a down time and an event time: two taps of 50 ms each, with the second
        // down 120 ms after the first.
        long[][] taps = {{t, t}, {t, t + 50}, {t + 120, t + 120}, {t + 120, t + 170}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each event is dispatched to the root and then recycled.
            MotionEvent event = MotionEvent.obtain(taps[i][0], taps[i][1], actions[i], x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
