/*
 * Instagram sign-in through InstagramApp. The constructor builds the app with client id, secret
 * and redirect address. login sets an OAuth listener and calls authorize. The platform counts as
 * available when the Instagram app is installed.
 */
package com.calbenor.android.third;

import android.content.Context;
import android.util.Log;

import com.calbenor.android.third.Instagram.InstagramApp;
import com.calbenor.android.third.auth.AuthPlaceholder;
import com.calbenor.base.util.ActivityUtils;

public class InstagramPlatform extends AbsThirdPlatform<AuthPlaceholder> {
    InstagramApp instagramApp;

    InstagramPlatform(Context context) {
        super(context);
        instagramApp = new InstagramApp(context, "YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", "http://www.baidu.com/inst/redirect");
    }

    @Override
    public boolean isAvailable() {
        // Checks only the installed package, not whether a session exists.
        return ActivityUtils.isAppInstalled(getContext(), "com.instagram.android");
    }

    @Override
    public void login(LoginCallback<AuthPlaceholder> callback) {
        // The listener only logs success or failure under the InstagramPlatform tag.
        instagramApp.setListener(new InstagramApp.OAuthAuthenticationListener() {

            @Override
            public void onSuccess() {
                Log.e("InstagramPlatform", "onSuccess()");
            }

            @Override
            public void onFail(String error) {
                Log.e("InstagramPlatform", "onFail() " + error);
            }
        });

        // Called after setListener, so the listener is in place when the outcome arrives.
        instagramApp.authorize();
    }
}
