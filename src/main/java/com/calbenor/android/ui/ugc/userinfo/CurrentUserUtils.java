/*
 * Decides whether a user or user id belongs to the signed-in account, treating a null user, an
 * empty id or an invalid session as not the current user.
 */
package com.calbenor.android.ui.ugc.userinfo;

import android.text.TextUtils;

import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.User;

public class CurrentUserUtils {

    public static boolean isCurrentUser(User user) {
        if (null == user || TextUtils.isEmpty(user.getUid())) {
            return false;
        }
        String currentUid = "";
        if (UserManager.checkSessionValid()) {
            currentUid = UserManager.getCurrentUid();
        }
        // The uid was checked non-empty above, so with an invalid session the comparison against
        // the empty default is false.
        return user.getUid().equals(currentUid);
    }

    public static boolean isCurrentUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        String currentUserId = "";
        if (UserManager.checkSessionValid()) {
            currentUserId = UserManager.getCurrentUid();
        }
        return userId.equals(currentUserId);
    }
}
