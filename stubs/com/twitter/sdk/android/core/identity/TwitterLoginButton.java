// Plain stand-in for Twitter Kit's sign-in button. The sign-in service cannot be reached here, so
// a click answers as a user who cancelled the authorisation.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Activity activity) {
        super(activity);
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
        return true;
    }

    /**
     * This does nothing; Twitter Kit's button passes the result to its auth client to finish a
     * sign-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
