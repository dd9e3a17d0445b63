/*
 * Calls LoginHelper.createGuestIfNeeded three times against the local server, changing only the
 * stored can_create_guest_user flag and whether a user already exists. With the flag false, no
 * user appears. With it true, a guest with a valid session appears. With a user present, the same
 * uid remains.
 */
package com.calbenor.android.core.manager;

import android.app.Application;

import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.entity.user.User;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The first start signs in silently as a guest (LAUNCH_INIT's LoginHelper.createGuestIfNeeded). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuestAccountTest {

    @Test
    public void firstStartCreatesGuestWithSession() throws Exception {
        // The app is set up by hand because the test runs with a plain Application.
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        LocalServer.use();
        // What the server's -5 answer stores for later starts: no guest is asked for.
        SharedPrefsUtils.putBoolean("can_create_guest_user", false);
        LoginHelper.createGuestIfNeeded();
        settle();
        // After the settle time there is still no user, so the false flag alone blocked the
        // request.
        assertNull(UserManager.getCurrentUser());

        SharedPrefsUtils.putBoolean("can_create_guest_user", true);
        LoginHelper.createGuestIfNeeded();
        // The guest arrives asynchronously, so the current user is polled.
        assertTrue(Idle.until(() -> UserManager.getCurrentUser() != null));
        User guest = UserManager.getCurrentUser();
        assertTrue(guest.isGuestUser());
        // The server's session cookie came with it; a guest is not a logged-in user for the bottom bar.
        assertTrue(UserManager.checkSessionValid());
        assertFalse(UserManager.checkLoginValid());

        // Once there is a user, a later start creates no other guest.
        LoginHelper.createGuestIfNeeded();
        settle();
        // An unchanged uid shows that no second guest replaced the first.
        assertEquals(guest.getUid(), UserManager.getCurrentUid());
    }

    /** Long enough for a guest request to the local server to come back. */
    private static void settle() {
        // The result is ignored. The wait lasts a fixed 1.5 seconds while Idle.until keeps the
        // app's background work running.
        long end = System.currentTimeMillis() + 1500;
        Idle.until(() -> System.currentTimeMillis() > end);
    }
}
