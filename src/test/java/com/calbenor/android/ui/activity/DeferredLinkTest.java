/*
 * Starts MainActivity, waits for the client id to appear, and checks that asking for it again does
 * not change it. It then empties the queue of started activities and passes a deferred link to
 * onDeferredTargetUri, expecting TopicActivity with the link's query as extras.
 */
package com.calbenor.android.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.ugc.topic.TopicActivity;
import com.calbenor.base.app.RunTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's ids are made at start and kept, and a deferred app link that the attribution SDK
 * hands to MainActivity opens the linked screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class DeferredLinkTest {

    @Test
    public void idsKeptAndDeferredLinkOpensScreen() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // UTDID_INIT (pool) makes the client id once; a later start keeps it.
        assertTrue(Idle.until(() -> RunTime.getValue(RunTime.KEY_CLIENT_ID) != null));
        String clientId = RunTime.getValue(RunTime.KEY_CLIENT_ID);
        assertFalse(clientId.isEmpty());
        // A second ensureClientId must leave the stored id as it is.
        RunTime.getInstance().ensureClientId();
        assertEquals(clientId, RunTime.getValue(RunTime.KEY_CLIENT_ID));

        // The empty body only pops entries. Without this loop, the read after onDeferredTargetUri
        // could return an activity the start opened instead of the topic screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Drops what the start itself opened.
        }
        main.onDeferredTargetUri(Uri.parse("vaka://topic?id=42&title=fun"));
        Intent topic = shadowOf(app).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("42", topic.getStringExtra("id"));
        assertEquals("fun", topic.getStringExtra("title"));
    }
}
