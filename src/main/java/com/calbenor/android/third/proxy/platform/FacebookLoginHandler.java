/*
 * Runs a Facebook login and reports it through BasePlatformLogin. start picks read or publish
 * permissions from the type extra, and LoginManager routes its outcome to the shared callback
 * through callbackManager. Activity results are fed into callbackManager so that the callback
 * fires. destroy always sends a cancel, which only reaches the bus if no earlier outcome was
 * posted.
 */
package com.calbenor.android.third.proxy.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calbenor.android.third.FacebookPlatform;
import com.calbenor.android.third.ThirdPlatformConstants;
import com.calbenor.android.third.proxy.BasePlatformLogin;

import java.util.Arrays;

public class FacebookLoginHandler extends BasePlatformLogin<LoginResult> {

    /**
     * Maps each SDK outcome to the matching notify method, which posts the result and finishes the
     * activity.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.e(ThirdPlatformConstants.TAG, "Facebook login success");
            Log.d(ThirdPlatformConstants.TAG, "account id token -> " + loginResult.getAccessToken());
            handleSuccess(loginResult);
        }

        protected void handleSuccess(LoginResult loginResult) {
            notifySuccess(loginResult);
        }

        @Override
        public void onCancel() {
            Log.e(ThirdPlatformConstants.TAG, "Facebook login cancel");
            notifyCancel();
        }

        @Override
        public void onError(FacebookException error) {
            Log.e(ThirdPlatformConstants.TAG, "Facebook login error");
            notifyError(error);
        }
    };

    private CallbackManager callbackManager;

    public FacebookLoginHandler(Activity activity) {
        super(activity);
        // Created once per handler; the same manager is registered with LoginManager and receives
        // activity results, so both must use this instance.
        this.callbackManager = CallbackManager.Factory.create();
    }


    @Override
    public void start() {
        String type = getArgs().getType();
        if (type == null) {
            throw new IllegalArgumentException("facebook login type is null");
        }
        // A type other than "read" or "write" starts no login, leaving the activity open until
        // something else finishes it.
        switch (type) {
            case "read": {
                requestReadPermissions();
                break;
            }
            case "write": {
                requestPublishPermissions();
                break;
            }
        }
    }

    private void requestPublishPermissions() {
        // Reports the current token as a success when the permission is already held.
        if (FacebookPlatform.hasPermission("publish_actions")) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            notifySuccess(new LoginResult(token, token.getPermissions(), token.getDeclinedPermissions()));
            return;
        }
        // The callback is registered before the login call so the SDK has a receiver when the
        // result comes back through handleActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList("publish_actions"));
    }

    private void requestReadPermissions() {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the SDK never invokes callback, so no result would be posted.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void destroy() {
        /*尚未返回结果时通知取消*/
        notifyCancel();
    }
}
