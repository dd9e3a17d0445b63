/*
 * Drives TestActivity one button at a time and reads, through Robolectric's shadows, the intent
 * each click started, checking its target screen and extras. The router button is followed one
 * step further to see it forward to the main screen. The last part works against the local server
 * from LocalServer.use(): it waits for the start's config fetch to land, replaces the config, and
 * waits for the config button's fetch to restore it.
 */
package com.calbenor.android.test.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.ui.activity.DebugActivity;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.NoticeActivity;
import com.calbenor.android.ui.activity.ProfileEditActivity;
import com.calbenor.android.ui.activity.RouterActivity;
import com.calbenor.android.ui.activity.VideoDraftActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;
import com.calbenor.android.webview.activity.WebViewActivity;
import com.calbenor.android.webview.manager.UrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each button of the manual test bench opens its screen or makes its call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class TestBenchTest {

    /**
     * Held in a field so click() needs only the view id.
     */
    private TestActivity bench;

    @Test
    public void eachButtonOpensItsScreenOrMakesItsCall() throws Exception {
        String server = LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // setup() carries the screen through create, start and resume, so its views and click
        // handlers exist.
        bench = Robolectric.buildActivity(TestActivity.class).setup().get();

        Intent router = click(R.id.btn_main);
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());
        // Starting the router for real shows where it forwards; its next screen is read from the
        // application's shadow rather than the bench's.
        Robolectric.buildActivity(RouterActivity.class, router).setup();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(DebugActivity.class.getName(), click(R.id.btn_debug_activity).getComponent().getClassName());
        assertEquals(VideoPlayActivity.class.getName(), click(R.id.detail).getComponent().getClassName());
        Intent user = click(R.id.user_info);
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        // The extras are fixed strings passed through unchanged and are compared as they stand.
        assertEquals("13164234", user.getStringExtra("user_id"));
        Intent topic = click(R.id.hashtag);
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("I0NoaW5VcENoYWxsZW5nZQ==", topic.getStringExtra("id"));
        assertEquals(NoticeActivity.class.getName(), click(R.id.user_message).getComponent().getClassName());
        assertEquals(VideoDraftActivity.class.getName(), click(R.id.video_draft).getComponent().getClassName());
        Intent feedback = click(R.id.feedBack);
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("url").startsWith(UrlConfig.FEEDBACK_INDEX_URL + "?instance=Vmate_Client"));

        bench.findViewById(R.id.profile_edit).performClick();
        // Profile edit is started for a result, so it is read from the for-result queue, which
        // also carries request code 111.
        ShadowActivity.IntentForResult edit = Shadows.shadowOf(bench).getNextStartedActivityForResult();
        assertEquals(ProfileEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(111, edit.requestCode);
        assertEquals(2, edit.intent.getIntExtra("type", -1));

        // The frame monitor button turns the monitor on, then toggles it.
        Button frame = bench.findViewById(R.id.btn_check_frame);
        frame.performClick();
        assertEquals("掉帧检测开", frame.getText().toString());
        frame.performClick();
        assertEquals("掉帧检测关", frame.getText().toString());

        // The config button fetches the online config from the server again.
        assertTrue(Idle.until(() -> ConfigManager.getCurrentData() != null
                && server.equals(ConfigManager.getCurrentData().getDomain())));
        // Fresh online data replaces the fetched config, so the wait below passes only once the
        // button's fetch restores the server's domain.
        ConfigManager.applyOnlineData(new OnlineConfigResponse.OnlineData());
        bench.findViewById(R.id.btn_check_config).performClick();
        assertTrue(Idle.until(() -> ConfigManager.getCurrentData() != null
                && server.equals(ConfigManager.getCurrentData().getDomain())));
    }

    /**
     * Each call takes one intent off the bench's started queue; assertNotNull fails the test when
     * the button started nothing.
     */
    private Intent click(int id) {
        bench.findViewById(id).performClick();
        Intent next = Shadows.shadowOf(bench).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
