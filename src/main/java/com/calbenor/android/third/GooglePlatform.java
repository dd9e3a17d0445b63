/*
 * Google sign-in through the shared proxy activity. The constructor builds a GoogleSignInClient
 * that asks for an id token and the email. login wraps the client's sign-in intent in LoginArgs,
 * starts the proxy activity and registers on EventBus. onGoogleLoginEvent passes the
 * PlatformResult to handleLoginResult, then drops the callback and unregisters. signOut goes
 * through the same client.
 */
package com.calbenor.android.third;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.calbenor.android.third.auth.SignInCredential;
import com.calbenor.base.R;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.android.third.proxy.LoginArgs;
import com.calbenor.android.third.proxy.PlatformResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Suppresses the RestrictedApi lint check for this class.
 */
@SuppressLint("RestrictedApi")
public class GooglePlatform extends AbsThirdPlatform<SignInCredential> {
    private GoogleSignInOptions signInOptions;
    private com.google.android.gms.auth.api.signin.GoogleSignInClient client;
    /**
     * Held only from login until the result event; cleared afterwards.
     */
    private AbsThirdPlatform.LoginCallback<SignInCredential> callback;

    GooglePlatform(Context context) {
        super(context);
        // The builder starts from GoogleSignInOptions.DEFAULT_SIGN_IN and takes the client id from
        // the google_client_id resource. The client is built once per instance from these options.
        GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        b = b.requestIdToken(context.getString(R.string.google_client_id));
        b = b.requestEmail();
        signInOptions = b.build();
        // getContext() is not ready for use here, so the context parameter is passed in directly.
        client = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, signInOptions);
    }

    @Override
    public boolean isAvailable() {
        int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        // Both checks must pass: the Play services package has to be installed and report
        // ConnectionResult.SUCCESS.
        return ActivityUtils.isAppInstalled(getContext(), "com.google.android.gms") && result == ConnectionResult.SUCCESS;
    }

    @Override
    public void login(LoginCallback<SignInCredential> callback) {
        this.callback = callback;
        Intent signInIntent = client.getSignInIntent();
        LoginArgs loginArgs = new LoginArgs(getContext());
        loginArgs.setPlatform(PlatformFactory.Platform.GOOGLE);
        // The proxy activity gets the ready-made sign-in intent, where Facebook and Twitter pass
        // only a platform.
        loginArgs.setSignIntent(signInIntent);
        getContext().startActivity(loginArgs.getIntent());
        registerForResult();
    }

    @Subscribe
    public void onGoogleLoginEvent(PlatformResult<SignInCredential> result) {
        // The callback is cleared and the listener unregistered after the outcome is reported, so
        // a later event does not reach this caller.
        handleLoginResult(result, callback, subject);
        callback = null;
        EventBus.getDefault().unregister(this);
    }

    public void signOut() {
        // Sign-out runs asynchronously; its completion is only logged, and callers get no result.
        client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task<Void> task) {
                DebugLog.debug("GooglePlatform", "signOut " + task);
            }
        });
    }
}
