/*
 * Drives UserLoginManager's Google, Facebook and Twitter logins from a Robolectric host activity
 * and records which callback fires. Each test calls a loginWith method, then startProxy takes the
 * ThirdPlatformProxyActivity intent from the application's started-activity queue and builds it,
 * and answer feeds that proxy the result of the screen it started for a result. The outcomes list
 * and UserManager's static user are shared, so setUp logs out and points the app at the local
 * server before every test; login call, startProxy and answer must come in that order.
 */
package com.calbenor.android.core.manager.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.third.proxy.ThirdPlatformProxyActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The platform sign-in as UserLoginManager drives it through ThirdPlatformProxyActivity, and the server
 * login that follows: the Google account handed back, Google errors that are retried or not, a
 * proxy closed without an answer, and Twitter's stand-in, which answers as a user who cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserLoginManagerTest {

    /**
     * Callback names in the order they fired; tests compare its toString, so "[success]" means
     * exactly one onSuccess and nothing else.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Only records each call, so a test can tell a cancel from a failure and notice a callback
     * that fires twice.
     */
    private final IUserAuthorizeCallback callback = new IUserAuthorizeCallback() {
        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailed(Throwable throwable) {
            outcomes.add("failed");
        }

        @Override
        public void onCancel() {
            outcomes.add("cancel");
        }
    };
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        // On a phone the Facebook SDK's init provider (manifest) does this when the process starts.
        FacebookSdk.sdkInitialize(app);
        // Points the app's requests at the local server, so the server login that follows a
        // platform answer is answered inside the test; the address it returns is not needed here.
        LocalServer.use();
        // Each method starts logged out, as a fresh install would (the user is kept in a static).
        UserManager.logout();
        // Any plain activity serves as the host the login methods need; setup takes it through to
        // resumed.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next sign-in proxy the app asked for; other started screens (the sign-in pages) are passed over. */
    private Intent nextProxyIntent() {
        Intent intent;
        // Drains the queue until it reaches an intent aimed at ThirdPlatformProxyActivity; the
        // intents skipped are consumed, so a later call sees only what came after, and null means
        // the queue ran out, which tests use to prove no proxy was asked for.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !ThirdPlatformProxyActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the proxy the platform asked for, as the system would. */
    private ActivityController<ThirdPlatformProxyActivity> startProxy() {
        Intent intent = nextProxyIntent();
        assertNotNull("no sign-in proxy started", intent);
        // Built from the queued intent and set up, the proxy has started the platform's screen for
        // a result by the time setup returns, which answer then reads.
        return Robolectric.buildActivity(ThirdPlatformProxyActivity.class, intent).setup();
    }

    /** What Google's sign-in screen hands back: its status and, on success, the account. */
    private static Intent googleAnswer(int statusCode, GoogleSignInAccount account) {
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(statusCode));
        // The status always goes in, the account only when given; answer uses that same extra to
        // choose the result code.
        return account == null ? data : data.putExtra("googleSignInAccount", account);
    }

    private static void answer(ActivityController<ThirdPlatformProxyActivity> proxy, Intent data) {
        ShadowActivity.IntentForResult signIn = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertNotNull("the proxy started no sign-in screen", signIn);
        // An answer with an account arrives as RESULT_OK, any other as RESULT_CANCELED; for
        // example googleAnswer(NETWORK_ERROR, null) reaches the proxy as RESULT_CANCELED carrying
        // the network-error status, matched to the request by the intent the proxy started.
        shadowOf(proxy.get()).receiveResult(signIn.intent, data.hasExtra("googleSignInAccount") ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void googleAccountLogsInOnTheServer() throws Exception {
        new UserLoginManager().loginWithGoogle(host, "login_land", callback);
        ActivityController<ThirdPlatformProxyActivity> proxy = startProxy();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-4711\",\"tokenId\":\"id-token\","
                + "\"email\":\"omar@example.com\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g-4711\","
                + "\"grantedScopes\":[\"email\",\"profile\"]}");
        answer(proxy, googleAnswer(CommonStatusCodes.SUCCESS, account));

        // The server login does not finish within the answer call, so the test polls with
        // Idle.until until some callback has fired before reading outcomes.
        assertTrue(Idle.until(() -> !outcomes.isEmpty()));
        assertEquals("[success]", outcomes.toString());
        // On success the proxy has finished itself, the identity type is google and the success
        // toast was the last one shown.
        assertTrue(proxy.get().isFinishing());
        assertEquals("google", UserManager.getIdentityType());
        assertEquals(app.getString(com.calbenor.base.R.string.login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleNetworkErrorIsTriedOnceMore() throws Exception {
        new UserLoginManager().loginWithGoogle(host, "login_land", callback);
        // A network error does not end the login: a second proxy is queued, and until it answers
        // no callback has fired.
        answer(startProxy(), googleAnswer(CommonStatusCodes.NETWORK_ERROR, null));
        // The retry asks Google again through a new proxy; this time the user gets through.
        ActivityController<ThirdPlatformProxyActivity> retry = startProxy();
        assertTrue(outcomes.isEmpty());
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-4712\",\"tokenId\":\"id-token\","
                + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g-4712\",\"grantedScopes\":[]}");
        answer(retry, googleAnswer(CommonStatusCodes.SUCCESS, account));
        assertTrue(Idle.until(() -> !outcomes.isEmpty()));
        assertEquals("[success]", outcomes.toString());
    }

    @Test
    public void googleSignInCancelledByTheUserIsNotRetried() {
        new UserLoginManager().loginWithGoogle(host, "login_land", callback);
        answer(startProxy(), googleAnswer(12501, null));

        // This status ends the login with onFailed at once, with no waiting, unlike the success
        // paths that wait on the server.
        assertEquals("[failed]", outcomes.toString());
        // No further proxy is queued, so this status is not retried, and no user is kept.
        assertNull(nextProxyIntent());
        assertEquals(app.getString(com.calbenor.base.R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getCurrentUser());
    }

    @Test
    public void proxyClosedWithoutAnswerIsACancel() {
        new UserLoginManager().loginWithFacebook(host, "login_land", callback);
        ActivityController<ThirdPlatformProxyActivity> proxy = startProxy();
        // The user leaves the Facebook screen by back: the proxy goes away with no result.
        proxy.pause().stop().destroy();

        // Destroying the proxy without a result reaches the callback as onCancel before destroy
        // returns.
        assertEquals("[cancel]", outcomes.toString());
        assertNull(UserManager.getCurrentUser());
    }

    @Test
    public void twitterStandInAnswerIsRetried() {
        new UserLoginManager().loginWithTwitter(host, "login_land", callback);
        // The stand-in refuses at once; within the retry window the manager asks again.
        ActivityController<ThirdPlatformProxyActivity> first = startProxy();
        assertTrue(first.get().isFinishing());
        // A second proxy is already queued while no callback has fired, so the caller hears
        // nothing during the retry.
        assertNotNull(nextProxyIntent());
        assertTrue(outcomes.isEmpty());
        assertNull(UserManager.getCurrentUser());
    }
}
