package com.calbenor.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calbenor.android.LocalServer;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.ui.ugc.music.MusicTopicActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;
import com.calbenor.android.webview.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Deep links: each vaka:// link reaches RouterActivity through the manifest, and the router opens
 * the screen it names with the link's query as extras.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    /**
     * Set at the start of the test and read by route(), which needs it for the package manager and
     * for the application's queue of started activities.
     */
    private Application app;

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        LocalServer.use();
        app = RuntimeEnvironment.getApplication();

        assertEquals(MainActivity.class.getName(), route("vaka://main").getComponent().getClassName());

        Intent notice = route("vaka://notice");
        assertEquals(MainActivity.class.getName(), notice.getComponent().getClassName());
        // The notice host opens MainActivity rather than a screen of its own, and passes 2 as
        // nav_tab_index so it lands on that tab.
        assertEquals(2, notice.getIntExtra("nav_tab_index", -1));

        // refer=push is part of the query but is never checked; only id and title are asserted.
        Intent topic = route("vaka://topic?id=7&title=dance&refer=push");
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("7", topic.getStringExtra("id"));
        assertEquals("dance", topic.getStringExtra("title"));

        Intent single = route("vaka://play?vid=10011&cid=3");
        assertEquals(VideoPlayActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("10011", single.getStringExtra("vid"));
        // With no data_type in the link, the player opens in single-detail mode.
        assertTrue(single.getBooleanExtra("single_detail_mode", false));
        Intent feed = route("vaka://play?vid=10011&data_type=feed&source=push");
        // Giving data_type=feed turns single-detail mode off. The value arrives as the int 0, not
        // as the string "feed", so the router converts some parameters instead of copying them.
        assertFalse(feed.getBooleanExtra("single_detail_mode", true));
        assertEquals(0, feed.getIntExtra("data_type", -1));

        Intent music = route("vaka://music?id=2");
        assertEquals(MusicTopicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("2", music.getStringExtra("id"));

        // The target URL is encoded so that its own ? and & stay inside the url parameter;
        // unencoded, a=1 would be read as a separate router parameter. The router hands the url
        // back decoded.
        Intent browser = route("vaka://browser?url=" + Uri.encode("https://video-app.example/event?a=1") + "&title=Event");
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://video-app.example/event?a=1", browser.getStringExtra("url"));
        assertEquals("Event", browser.getStringExtra("title"));

        Intent user = route("vaka://user?uid=10002");
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        // The link's uid parameter arrives under the extra name user_id.
        assertEquals("10002", user.getStringExtra("user_id"));
    }

    /** Opens the link as a browser would and returns the screen the router started. */
    private Intent route(String link) {
        // BROWSABLE is added because a browser adds it, so the manifest filter has to accept it
        // for the router to be found.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // This proves the link reaches the router through the manifest, and not only when the
        // router is built directly.
        assertEquals(RouterActivity.class.getName(), target.activityInfo.name);
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, view).setup().get();
        // The router finishes itself once it has dispatched the link.
        assertTrue(router.isFinishing());
        // Each call pops one intent from the queue, so a route call sees only what its own router
        // started. If nothing was started, started is null and the flag check below throws.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }
}
