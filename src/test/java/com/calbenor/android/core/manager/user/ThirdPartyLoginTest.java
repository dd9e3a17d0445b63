/*
 * Starts MainActivity, waits for the guest user, and taps the search bar to get the login dialog.
 * The Google button stops at its Play services check. The Facebook button starts the proxy
 * activity, which asks FacebookActivity for a result. The test builds the result that screen would
 * return and delivers it to the proxy. The app's own code then logs in on the server, which the
 * test confirms through the identity type, the toast, the bottom bar and a profile call.
 */
package com.calbenor.android.core.manager.user;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.third.proxy.ThirdPlatformProxyActivity;
import com.calbenor.android.ui.activity.MainActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user who is not logged in taps the home search bar, gets the login dialog and logs in with
 * Facebook. Facebook's own screen can't be reached here, so the test hands the app's proxy what that
 * screen gives back when the user allows the app; from there the app's own code logs in on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ThirdPartyLoginTest {

    @Test
    public void facebookLoginFromTheLoginDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is ignored. The wait only lets the start finish so the search bar acts for a
        // user who is not logged in.
        Idle.until(() -> UserManager.getCurrentUser() != null);

        main.findViewById(R.id.fl_top).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tap must have shown a LoginDialog that is still open.
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
        // Without Google Play services on this host the Google button stops at its check.
        dialog.findViewById(R.id.btn_google).performClick();
        assertEquals(app.getString(com.calbenor.base.R.string.login_google_not_installed), ShadowToast.getTextOfLatestToast());
        // The Google check only shows a toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.findViewById(R.id.btn_facebook).performClick();
        // Choosing Facebook closes the dialog and queues the proxy's start intent.
        assertFalse(dialog.isShowing());
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        // The proxy is built from the captured intent, as the system would start it. On setup it
        // starts FacebookActivity for a result.
        ThirdPlatformProxyActivity proxy = Robolectric.buildActivity(ThirdPlatformProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult facebook = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());

        // What FacebookActivity gives back when the user allows the app: a token result for the request it got.
        Bundle requestBundle = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        // The login request the Facebook SDK sent is read back so the answer can refer to that
        // request.
        Parcelable request = requestBundle.getParcelable("request");
        // The token carries the SDK's own application id. The remaining constructor arguments are
        // left null.
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // createTokenResult is not public. It is looked up by the request's runtime class and
        // called through reflection.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // The result is delivered to the proxy as if FacebookActivity returned OK for the same
        // intent. The SDK callback then hands the token to the app's login code.
        shadowOf(proxy).receiveResult(facebook.intent, Activity.RESULT_OK, data);

        // The server login finishes asynchronously, so the identity type is polled until it
        // becomes facebook.
        assertTrue(Idle.until(() -> "facebook".equals(UserManager.getIdentityType())));
        assertTrue(proxy.isFinishing());
        assertEquals(app.getString(com.calbenor.base.R.string.login_success), ShadowToast.getTextOfLatestToast());
        // A real (not guest) user gets the bottom bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_bottom_nav).getVisibility());

        // The session the app keeps is the Facebook account's: the server answers the app's own
        // profile call (the one that stores the account's email after login) as that user.
        User me = MGHttpManager.getInstance().updateProfile("fb-user-1@example.com").blockingFirst();
        // The profile answer has the current uid, so the session cookie belongs to the Facebook
        // account.
        assertEquals(UserManager.getCurrentUid(), me.getUid());
        assertEquals("facebook", me.getIdentityType());
    }
}
