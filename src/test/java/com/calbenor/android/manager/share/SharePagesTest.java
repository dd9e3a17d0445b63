/*
 * Checks the text and link sent to WhatsApp for three kinds of shared page. A music topic and a
 * user profile are each fetched through MGHttpManager before ShareApi opens its sheet. A web page
 * asks for its share through a jsbshare URI handled by JsbShareHandler. Every test ends in
 * sendToWhatsApp, which taps WhatsApp on the latest share sheet and returns the sent text for the
 * link to be parsed.
 */
package com.calbenor.android.manager.share;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.webview.share.JsbShareHandler;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A music page, a profile and a web page each go out with their own text and link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharePagesTest {

    private Application app;
    /**
     * A bare activity to host the share sheets.
     */
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        LocalServer.use();
        ShareHelperTest.install(app, "com.whatsapp", "text/plain");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Sends what the open share sheet holds to WhatsApp and returns the text. */
    private String sendToWhatsApp() {
        // Relies on a share sheet having been opened just before, since it reads whatever dialog
        // is latest.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView platforms = sheet.findViewById(R.id.recycler_view_share);
        Idle.until(() -> platforms.getChildCount() > 0);
        ShareVideoTest.tap(platforms, "WhatsApp");
        Intent[] started = new Intent[1];
        // Polls for the started intent and keeps it through the array, since the send may follow
        // the tap later.
        assertTrue(Idle.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("com.whatsapp", started[0].getPackage());
        return started[0].getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void musicPage() throws Exception {
        MusicTopic[] topic = new MusicTopic[1];
        // The topic is fetched with the app's own call, keyed by musicId, so the share uses the
        // server's record.
        MGHttpManager.getInstance().fetchMusicTopic(Collections.singletonMap("musicId", "1"),
                new MGHttpCallback<BaseDataApiModel<MusicTopic>>() {
                    @Override
                    public void handleResponse(BaseDataApiModel<MusicTopic> response) {
                        topic[0] = response.getData();
                    }

                    @Override
                    public void onResponseFail(Throwable e) {
                        // A failed fetch throws, topic then stays null, and the wait below fails.
                        throw new AssertionError(e);
                    }
                });
        assertTrue(Idle.until(() -> topic[0] != null));
        ShareApi.shareMusicTopic(host, topic[0]);

        // The link path carries the music id that was fetched.
        assertEquals("/share/music/1", ShareVideoTest.linkedPage(sendToWhatsApp(), "Make a video with this sound on Vaka: ").getPath());
    }

    @Test
    public void profile() throws Exception {
        User[] layla = new User[1];
        // The user is fetched by uid through the app's own call and shared from the card's user.
        MGHttpManager.getInstance().fetchUserDetail("10001", new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
            @Override
            public void handleResponse(BaseDataApiModel<ServerCardModel> response) {
                layla[0] = response.getData().getUser();
            }

            @Override
            public void onResponseFail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(Idle.until(() -> layla[0] != null));
        ShareApi.shareUser(host, layla[0]);

        // The profile link's path ends with the uid that was fetched.
        assertEquals("/share/user/10001", ShareVideoTest.linkedPage(sendToWhatsApp(), "Check out my profile on Vaka: ").getPath());
    }

    @Test
    public void webPageAskedForByThePage() throws Exception {
        // A page in the app's web view asks for a share through a jsbshare: link.
        new JsbShareHandler().handle(Uri.parse("jsbshare://share?weburl=" + Uri.encode("https://event.example/week?x=1")
                + "&desc=" + Uri.encode("Our dance week")), host, null);

        // Both parameters were URI-encoded above so the page's own query and the spaces survive
        // inside the jsbshare query. The sent text starts with desc and a space before the link.
        Uri target = ShareVideoTest.linkedPage(sendToWhatsApp(), "Our dance week ");
        assertEquals("event.example", target.getHost());
        assertEquals("1", target.getQueryParameter("x"));
        // The page keeps its host and its own query parameter, and the ref for WhatsApp is added
        // beside them.
        assertEquals("wa", target.getQueryParameter("ref"));
    }
}
