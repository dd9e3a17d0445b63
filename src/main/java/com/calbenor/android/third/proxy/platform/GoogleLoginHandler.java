/*
 * Runs a Google sign-in. start launches the prebuilt sign-in intent carried in the launch extras,
 * using request code 0. handleActivityResult parses the returned intent into a
 * GoogleSignInAccount. Success posts a SignInCredential holding the account and its ID token,
 * while an ApiException posts an error. destroy sends a cancel, which is ignored once a result has
 * been posted.
 */
package com.calbenor.android.third.proxy.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.calbenor.android.third.ThirdPlatformConstants;
import com.calbenor.android.third.auth.SignInCredential;
import com.calbenor.android.third.proxy.BasePlatformLogin;

@SuppressLint("RestrictedApi")
public class GoogleLoginHandler extends BasePlatformLogin<SignInCredential> {

    public GoogleLoginHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void start() {
        Intent intent = getArgs().getSignIntent();
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored, leaving destroy's cancel as the only
        // report.
        if (requestCode == 0) {
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                notifySuccess(new SignInCredential(account, account.getIdToken()));
                Log.e(ThirdPlatformConstants.TAG, "Google login success");
                Log.d(ThirdPlatformConstants.TAG, "account id token received");
            } catch (ApiException e) {
                notifyError(e);
                Log.e(ThirdPlatformConstants.TAG, "google login failed", e);
            }
        }
    }


    @Override
    public void destroy() {
        notifyCancel();
    }
}
