/*
 * Gives the recording module the signed-in user's uid and nickname, and starts the login flows
 * with a prompt icon and text.
 */
package com.calbenor.android.record.impl;

import android.app.Activity;
import android.content.Context;

import com.ali.android.record.bean.KeyValuePair;
import com.ali.android.record.bridge.inter.IUserLogin;
import com.ali.android.record.bridge.inter.LoginCallback;
import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.base.app.AppHolder;

/**
 * desc: 录制用户信息
 */
public class RecordUserLogin implements IUserLogin {
    private static final RecordUserLogin INSTANCE = new RecordUserLogin();

    public static RecordUserLogin getInstance() {
        return INSTANCE;
    }

    private RecordUserLogin() {

    }

    @Override
    public KeyValuePair getLoginUserInfo() {
        KeyValuePair info = new KeyValuePair();
        info.key = UserManager.getCurrentUid();
        info.value = UserManager.getCurrentUser().getNickname();
        return info;
    }

    @Override
    public void runGuestLoginAction(Context context, int icon, int text, LoginCallback callback) {
        int iconRes = icon == 0? R.drawable.login_for_postvideo : icon;
        int textRes = text == 0? com.calbenor.base.R.string.login_for_postvideo : text;
        String content = AppHolder.getContext().getResources().getString(textRes);
        // context is cast to Activity, so a non-Activity context throws a ClassCastException. The
        // one callback is passed in all three listener slots.
        LoginHelper.loginWithAuthorize((Activity) context, iconRes, content, callback, callback, callback);
    }

    /**
     * Same defaults and the same Activity requirement as runGuestLoginAction, but the request goes
     * through loginForGuestInteraction.
     */
    @Override
    public void runLoginAction(Context context, int icon, int text, LoginCallback callback) {
        int iconRes = icon == 0? R.drawable.login_for_postvideo : icon;
        int textRes = text == 0? com.calbenor.base.R.string.login_for_postvideo : text;
        String content = AppHolder.getContext().getResources().getString(textRes);
        LoginHelper.loginForGuestInteraction((Activity) context, iconRes, content, callback, callback, callback);
    }
}
