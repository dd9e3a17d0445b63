/*
 * Builds MainActivity, signs in through UploadFixtures, and goes Me tab → settings icon →
 * SettingActivity → log out → confirm in the dialog. It then checks the local state: no current
 * user, logged-out flag, logout id, finished screen, toast and hidden bottom bar. Last, it makes
 * an authenticated profile call and expects the server to refuse it with 401.
 */
package com.calbenor.android.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.network.base.common.MGHttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in user opens the settings from the Me tab, taps log out and confirms; the app drops
 * the user and its session, the bottom bar goes, and the server no longer takes the app's calls as
 * that user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class LogoutTest {

    @Test
    public void logoutFromSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is not asserted; the sign-in below is what the rest of the test relies on.
        Idle.until(() -> UserManager.getCurrentUser() != null);
        // Logged in with a third-party account, the way UserLoginManager finishes a sign-in.
        UploadFixtures.signIn("g-2001");
        // Kept to compare with the logout id and to name the user in the failure message.
        String uid = UserManager.getCurrentUid();

        main.findViewById(R.id.rl_bottom_bar_me).performClick();
        // Switching tabs posts work to the main looper, and the settings icon is only clickable
        // after it has run.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.iv_settings).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // btnRight on the latest dialog is the confirm button.
        confirm.findViewById(R.id.btnRight).performClick();

        assertNull(UserManager.getCurrentUser());
        assertTrue(LoginHelper.hasLoggedOut());
        // After logout, the id of the user who left is still kept.
        assertEquals(uid, UserManager.getLogoutId());
        assertTrue(settings.isFinishing());
        assertEquals(app.getString(com.calbenor.base.R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.rg_bottom_nav).getVisibility());
        // The session cookie is gone: the server refuses the app's profile call.
        try {
            // blockingFirst rethrows the call's error as a RuntimeException, which is why it is
            // unwrapped below before checking for 401.
            MGHttpManager.getInstance().updateProfile("x@example.com").blockingFirst();
            fail("the server still took the call as " + uid);
        } catch (RuntimeException refused) {
            assertTrue(String.valueOf(refused), MGHttpException.isApiError(ExceptionUtils.unwrap(refused), 401));
            // After the refusal the session also counts as invalid.
            assertFalse(UserManager.checkSessionValid());
        }
    }
}
