/*
 * register sends the stored token and the current uid to registerNotice with no callback, using an
 * empty uid when no one is signed in. The alias methods only write RunTime.
 */
package com.calbenor.android.message.push;

import android.content.Context;
import android.text.TextUtils;

import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.app.RunTime;

import java.util.UUID;

/**
 * Registers this device for push messages. The device token is made once and kept in
 * "agoo_device_token", which UserManager.syncTokenToServer sends with the user id; the alias is
 * the user the messages are meant for.
 */
public class PushRegistrar {

    public static void register(Context context) {
        String token = RunTime.getValue("agoo_device_token");
        if (TextUtils.isEmpty(token)) {
            // A random UUID with its hyphens removed, giving 32 hex characters; it is made only
            // when none is stored and is reused by every later register.
            token = UUID.randomUUID().toString().replace("-", "");
            RunTime.setValue("agoo_device_token", token);
        }
        String uid = UserManager.getCurrentUid();
        MGHttpManager.getInstance().registerNotice(token, uid != null ? uid : "", null);
    }

    public static void setAlias(Context context, String uid) {
        RunTime.setValue("push_alias", uid);
    }

    public static void removeAlias(Context context) {
        RunTime.setValue("push_alias", "");
    }
}
