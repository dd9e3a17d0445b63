/*
 * Pushes messages through the resident service and the dispatch service it starts, then captures
 * each posted notification by message id. It then sends each notification's content intent and
 * checks which screen opens. Robolectric records service and activity starts without running them.
 * So receive builds each service itself from the recorded intent, and nextActivity takes the
 * recorded activity start. Both poll the shadows with Idle.until, because the work finishes
 * asynchronously.
 */
package com.calbenor.android.message.component;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;
import com.vaka.message.service.MessageModel;
import com.vaka.message.service.ResidentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class PushNotificationTest {

    @Test
    public void pushMessageShowsANotificationThatOpensItsScreen() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowApplication app = Shadows.shadowOf(context);
        ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // A message with a link opens the linked screen; one without opens the notices tab.
        Notification topic = receive(app, notifications, message(41, "New in #dance", "vaka://topic?id=777&title=dance"));
        assertEquals("New in #dance", topic.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("see what is new", topic.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("vaka_message", topic.getChannelId());
        Notification notice = receive(app, notifications, message(42, "You have new followers", null));
        // receive looks notifications up by message id, so each message here has its own id and
        // both stay posted.
        assertEquals(2, notifications.getAllNotifications().size());

        topic.contentIntent.send();
        Intent opened = nextActivity(app);
        assertEquals(TopicActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("777", opened.getStringExtra("id"));

        notice.contentIntent.send();
        opened = nextActivity(app);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so the asserted 2 must come from
        // the intent itself.
        assertEquals(2, opened.getIntExtra("nav_tab_index", 0));
    }

    /**
     * All messages share the same content text. A null uri builds a message without a link.
     */
    private static MessageModel message(int id, String title, String uri) {
        MessageModel message = new MessageModel();
        message.setId(id);
        message.setTitle(title);
        message.setContent("see what is new");
        message.setUri(uri);
        return message;
    }

    /**
     * Hands the message to the resident service as the push channel does, runs the dispatch service it
     * starts, and returns the notification that appears.
     */
    private static Notification receive(ShadowApplication app, ShadowNotificationManager notifications, MessageModel message) {
        // The message goes in as a parcelable extra keyed by its class name.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), ResidentService.class)
                .putExtra(MessageModel.class.getName(), message);
        // Clearing earlier starts makes the next started service the one this message started, not
        // the one left from the previous message.
        app.clearStartedServices();
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(ResidentService.class, push).create().startCommand(0, 1);
        Intent dispatch = app.getNextStartedService();
        assertEquals(MessageDispatchService.class.getName(), dispatch.getComponent().getClassName());
        // The dispatch service is run from the exact intent the resident service started it with.
        Robolectric.buildService(MessageDispatchService.class, dispatch).create().startCommand(0, 1);
        AtomicReference<Notification> shown = new AtomicReference<>();
        assertTrue("notification shown", Idle.until(() -> {
            shown.set(notifications.getNotification(message.getId()));
            return shown.get() != null;
        }));
        return shown.get();
    }

    private static Intent nextActivity(ShadowApplication app) {
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue("screen opened", Idle.until(() -> {
            next.set(app.getNextStartedActivity());
            return next.get() != null;
        }));
        return next.get();
    }
}
