/*
 * Starts a normal or guest login from a Context, an int from value and a request code, reporting
 * through LoginCallback. It also returns the user's info as a KeyValuePair.
 */
package com.ali.android.record.bridge.inter;

import android.content.Context;

import com.ali.android.record.bean.KeyValuePair;

public interface IUserLogin {

    void runLoginAction(Context context, int from, int requestCode, LoginCallback callback);

    void runGuestLoginAction(Context context, int from, int requestCode, LoginCallback callback);

    KeyValuePair getLoginUserInfo();
}
