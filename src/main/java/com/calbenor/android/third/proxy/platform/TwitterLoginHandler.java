/*
 * Runs a Twitter login by creating a TwitterLoginButton that is not placed in any layout,
 * attaching a callback and clicking it from code so the SDK starts its own authorization flow.
 * Activity results are forwarded to that button so it can complete the flow and call the callback.
 * The callback then posts the session or the exception.
 */
package com.calbenor.android.third.proxy.platform;

import android.app.Activity;
import android.content.Intent;

import com.calbenor.android.third.proxy.BasePlatformLogin;
import com.calbenor.base.util.log.DebugLog;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.TwitterSession;
import com.calbenor.android.third.ThirdPlatformConstants;

public class TwitterLoginHandler extends BasePlatformLogin<TwitterSession> {

    /**
     * Set only in start, so handleActivityResult depends on start having run first.
     */
    private TwitterLoginButton loginButton;

    public TwitterLoginHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void start() {
        loginButton = new TwitterLoginButton(getActivity());
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                DebugLog.info(ThirdPlatformConstants.TAG, "Twitter login success");
                DebugLog.info(ThirdPlatformConstants.TAG, "account id token -> " + String.valueOf(result.data.getAuthToken()));
                notifySuccess(result.data);
            }

            @Override
            public void failure(TwitterException exception) {
                DebugLog.error(ThirdPlatformConstants.TAG, "Twitter login fail");
                notifyError(exception);
            }
        });
        loginButton.performClick();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void destroy() {
        // Posts a cancel only if neither success nor failure was already reported.
        notifyCancel();
    }
}
