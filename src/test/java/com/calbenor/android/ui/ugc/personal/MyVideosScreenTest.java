/*
 * Opens the "My videos" screen directly for a newly signed-in user, with no intent extras. The
 * test checks the screen's title, waits for the empty-state message, and checks that the back
 * button finishes the activity.
 */
package com.calbenor.android.ui.ugc.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.record.UploadFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Nothing in the app starts the "My videos" screen (it is only declared in the manifest), so it
 * is opened as the system would open the component. For a new user the server's list of own videos
 * is empty and the screen invites them to record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class MyVideosScreenTest {

    @Test
    public void myVideosScreenShowsTheServersListOfMyVideos() throws Exception {
        LocalServer.use();
        // Signs in a fresh account tagged for this test, so the server has no videos for it and
        // the list comes back empty.
        UploadFixtures.signIn("my-videos");
        UGCVideoPersonalActivity activity = Robolectric.buildActivity(UGCVideoPersonalActivity.class).setup().get();
        assertEquals("My videos", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(Idle.until(() -> {
            // The message view is looked up on each poll and may be null, because the empty state
            // can be inflated only after the server replies.
            TextView message = activity.findViewById(R.id.tv_message);
            return message != null && message.isShown() && "Make your first video".contentEquals(message.getText());
        }));
        // Back finishes the activity straight away, so isFinishing is asserted without a wait.
        activity.findViewById(R.id.back_img).performClick();
        assertTrue(activity.isFinishing());
    }
}
