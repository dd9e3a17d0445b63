/*
 * Facebook sign-in through the shared proxy activity. login stores the callback, starts the
 * activity with LoginArgs set to FACEBOOK and a permission type of "read" or "write", then
 * registers on EventBus. onFacebookLoginEvent hands the result to handleLoginResult, clears the
 * callback and unregisters, so each started login gets one result.
 */
package com.calbenor.android.third;

import android.content.Context;

import com.facebook.AccessToken;
import com.calbenor.android.third.proxy.LoginArgs;
import com.calbenor.android.third.proxy.PlatformResult;
import com.calbenor.base.util.ActivityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FacebookPlatform extends AbsThirdPlatform<com.facebook.login.LoginResult> {
    /**
     * Set by each login call and cleared once a result arrives; a second login before then
     * replaces the first caller.
     */
    private AbsThirdPlatform.LoginCallback<com.facebook.login.LoginResult> callback;

    FacebookPlatform(Context context) {
        super(context);
    }

    @Override
    public boolean isAvailable() {
        // Available only when the Facebook app package is installed.
        return ActivityUtils.isAppInstalled(getContext(), "com.facebook.katana");
    }

    /**
     * 检查当前用户是否有特定权限
     */
    public static boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no current access token no permission can be held, so the answer is false.
        if (null == accessToken) {
            return false;
        } else {
            for (String s : accessToken.getPermissions()) {
                if (permission.equals(s)) {
                    return true;
                }
            }

            return false;
        }
    }

    private void loginWithReadPermissions(LoginCallback<com.facebook.login.LoginResult> callback) {
        this.callback = callback;
        LoginArgs loginArgs = new LoginArgs(getContext());
        loginArgs.setPlatform(PlatformFactory.Platform.FACEBOOK);
        // The type string tells the proxy activity which permission set to ask for; the write
        // variant below differs only here.
        loginArgs.setType("read");
        getContext().startActivity(loginArgs.getIntent());
        // Registration comes after startActivity; registerForResult skips it if this instance is
        // already registered.
        registerForResult();
    }

    public void loginWithWritePermissions(LoginCallback<com.facebook.login.LoginResult> callback) {
        this.callback = callback;
        LoginArgs loginArgs = new LoginArgs(getContext());
        loginArgs.setPlatform(PlatformFactory.Platform.FACEBOOK);
        loginArgs.setType("write");
        getContext().startActivity(loginArgs.getIntent());
        registerForResult();
    }

    @Override
    public void login(LoginCallback<com.facebook.login.LoginResult> callback) {
        // A plain login always asks for read permissions.
        loginWithReadPermissions(callback);
    }

    @Subscribe
    public void onFacebookLoginEvent(PlatformResult<com.facebook.login.LoginResult> result) {
        handleLoginResult(result, callback, subject);
        callback = null;
        EventBus.getDefault().unregister(this);
    }
}
