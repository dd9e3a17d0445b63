/*
 * Opens VideoPlayActivity on the first popular video, waits for the author's name, then dispatches
 * a synthetic left swipe to the window's decor view and waits for the pager to reach page 1 with
 * the author's nickname and uid. It then checks that back returns the pager to page 0 without
 * finishing the activity and that a click on the author name moves it to page 1 again. Each step
 * starts from the state the previous one left, so the assertions follow the flow in order.
 */
package com.calbenor.android.detail;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A swipe to the left from a video moves the player to its second page, which loads the
 * author's profile from the server while the finger drags; back returns to the video, and a tap on
 * the author's name goes to the profile again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class SwipeToAuthorTest {

    @Test
    public void swipeLeftShowsTheAuthorsProfile() throws Exception {
        // The first popular entry supplies both the video id to open and the author details the
        // profile page must show.
        JSONObject entry = PlayerHost.popular(LocalServer.use()).getJSONObject(0);
        JSONObject author = entry.getJSONObject("userDetail");
        Application app = RuntimeEnvironment.getApplication();
        Navigation.openVideoDetailById(app, entry.getJSONObject("videoDetail").getString("id"), null);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView authorName = activity.findViewById(R.id.tv_author_name);
        // Waiting for the author's name means the video detail has arrived before the swipe
        // starts.
        assertTrue(Idle.until(() -> author.getString("username").equals(authorName.getText().toString())));

        ViewPager pager = activity.findViewById(3213); // the id VideoPlayActivity gives its pager
        swipeLeft(activity.getWindow().getDecorView());
        // The profile views may not exist until the second page is built, so the condition looks
        // the view up before reading its text.
        assertTrue(Idle.until(() -> pager.getCurrentItem() == 1 && activity.findViewById(R.id.tv_user_nickname) != null
                && author.getString("username").equals(((TextView) activity.findViewById(R.id.tv_user_nickname)).getText().toString())));
        // The id line is the uid with an ID: prefix, read only after the nickname matched.
        assertEquals("ID:" + author.getString("uid"), ((TextView) activity.findViewById(R.id.tv_user_id)).getText().toString());

        activity.onBackPressed();
        // On page 1, back moves the pager to page 0 at once instead of closing the activity.
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        authorName.performClick();
        // The click moves the pager without any waiting.
        assertEquals(1, pager.getCurrentItem());
    }

    private static void swipeLeft(View root) {
        // All events share this down time; event times rise 10 ms per move and the up comes at
        // start + 110.
        long start = SystemClock.uptimeMillis();
        float y = root.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, root.getWidth() * 0.9f, y, 0));
        // Ten moves of 7% of the width each take the finger from 90% to 20% of the width at half
        // height; at 1000 px wide, x runs 900, 830, ... 200, a 700 px drag over 100 ms.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
                    root.getWidth() * (0.9f - 0.07f * i), y, 0));
        }
        // The up lands at the last move's x, 10 ms after it.
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, root.getWidth() * 0.2f, y, 0));
    }
}
