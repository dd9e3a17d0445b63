/*
 * Drives Router.routeWithQuery with hand-built URIs and reads which activity start, if any,
 * Robolectric recorded. The tests cover web links, which case in the scheme matters, and unknown
 * hosts.
 */
package com.calbenor.android.base.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.ui.ugc.topic.TopicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The matching rules behind the deep links and banner links: web links go to the browser, the
 * scheme is matched without case except for vaka://main, and unknown hosts open nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterRulesTest {

    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so the setup runs before every test.
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
    }

    @Test
    public void webLinksOpenTheBrowser() {
        // An upper-case HTTPS scheme is still routed as a web link, and the URI is passed on
        // unchanged.
        Router.routeWithQuery(app, Uri.parse("HTTPS://video-app.example/event?from=banner"));
        Intent browser = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("HTTPS://video-app.example/event?from=banner", browser.getDataString());
        // There is no component, so this is an implicit VIEW intent that the system resolves to a
        // browser.
        assertNull(browser.getComponent());
    }

    @Test
    public void schemeCaseMattersOnlyForMain() {
        // The same scheme in upper case reaches the topic screen below but not main. Here nothing
        // is started.
        Router.routeWithQuery(app, Uri.parse("VAKA://main"));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        Router.routeWithQuery(app, Uri.parse("VAKA://topic?id=7"));
        Intent topic = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // The id query parameter is passed as a string extra.
        assertEquals("7", topic.getStringExtra("id"));
    }

    @Test
    public void unknownHostOpensNothing() {
        Router.routeWithQuery(app, Uri.parse("vaka://shop?id=1"));
        Router.routeWithQuery(app, Uri.parse("market://details?id=x"));
        // getNextStartedActivity takes starts one at a time, so a single null here means neither
        // call started anything.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
