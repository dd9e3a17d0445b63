/*
 * Holds the signed-in user in a static field, stores it as JSON under the RunTime key "user_info",
 * and keeps other parts of the app in step when it changes. login, refreshUser and logout each
 * rewrite that store, update the push alias, and report the push token with the current uid to the
 * server. login and logout also post a UserEvent on EventBus and notify AccountManager. The
 * session checks pair the in-memory user with a valid cookie and log out when the cookie is gone.
 * loadUserFromCache must run before these checks for a stored session to count.
 */
package com.calbenor.android.core.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.core.manager.user.IUserAuthorizeCallback;
import com.calbenor.android.core.manager.user.LoginDialog;
import com.calbenor.android.entity.event.CommonEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.message.push.PushRegistrar;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.third.GooglePlatform;
import com.calbenor.android.third.PlatformFactory;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.base.impl.retrofit.RetrofitClient;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.annotations.Nullable;

import org.greenrobot.eventbus.EventBus;

public class UserManager {

    /**
     * Null means logged out; a guest user is non-null but still fails checkLoginValid.
     */
    private static User currentUser;
    private static IUserAuthorizeCallback authorizeCallback;

    public static void loadUserFromCache() {
        String json = RunTime.getValue("user_info");
        currentUser = User.buildFromJson(json);
    }

    /**
     * Stricter than checkSessionValid: a guest counts as not logged in, and a missing cookie also
     * shows a login-failure toast before logging out.
     */
    public static boolean checkLoginValid() {
        if (currentUser == null || currentUser.isGuestUser()) {
            return false;
        }
        if (!CookieJarProvider.getInstance().hasValidCookie()) {
            ToastUtils.showShortToast(AppHolder.getContext(), R.string.login_fail);
            // logout nulls currentUser, so later checks return false at the first test without
            // showing the toast again.
            logout();
            return false;
        }
        return true;
    }

    public static boolean checkSessionValid() {
        if (currentUser == null) {
            return false;
        }

        if (!CookieJarProvider.getInstance().hasValidCookie()) {
            logout();
            return false;
        }

        return true;
    }

    public static boolean isLoggedOut() {
        return currentUser == null;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static String getCurrentUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    /**
     * clearUserInfo runs before the new user is stored. The EventBus post and the AccountManager
     * notice come after the assignment, so listeners that call getCurrentUser see the new user.
     */
    public static void login(User user) {
        clearUserInfo();
        String json = JSON.toJSONString(user);
        RunTime.setValue("user_info", json);
        currentUser = user;

        UserEvent event = new UserEvent(1);
        event.setUser(user);
        EventBus.getDefault().post(event);

        AccountManager.getInstance().notifyLogin(user);
        PushRegistrar.setAlias(AppHolder.getContext(), user.getUid());
        // Runs last because it reads the session state set just above.
        syncTokenToServer();
    }

    /**
     * Same storage and push steps as login, but it posts no UserEvent and skips AccountManager, so
     * login listeners are not told.
     */
    public static void refreshUser(User user) {
        clearUserInfo();
        String json = JSON.toJSONString(user);
        RunTime.setValue("user_info", json);
        currentUser = user;

        PushRegistrar.setAlias(AppHolder.getContext(), user.getUid());
        syncTokenToServer();
    }

    public static void logout() {
        // Must come before clearUserInfo, which nulls the currentUser this reads. By the time
        // syncTokenToServer runs at the end, no session is left, so it sends an empty uid.
        saveLogoutId();
        clearUserInfo();
        UserEvent event = new UserEvent(2);

        RetrofitClient.getInstance().clearCookies();
        EventBus.getDefault().post(event);

        AccountManager.getInstance().logout();
        PushRegistrar.removeAlias(AppHolder.getContext());
        syncTokenToServer();
    }

    public static void logoutThirdParty(Context context) {
        // Google or Facebook logout
        if (currentUser != null) {
            // The provider sign-out is chosen by the stored identity type; any other type, or no
            // user, goes straight to the app logout.
            if ("facebook".equals(currentUser.getIdentityType())) {
                com.facebook.login.LoginManager.getInstance().logOut();
            } else if ("google".equals(currentUser.getIdentityType())) {
                ((GooglePlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.GOOGLE, context)).signOut();
            }
        }
        // App logout
        logout();
    }

    /**
     * Unlike login, this neither clears the store first nor touches push or the server. With
     * isNotify true it posts CommonEvent(1). A null user is ignored.
     */
    public static void setUser(User user, boolean isNotify) {
        if (user == null) {
            return;
        }
        currentUser = user;
        String json = JSON.toJSONString(user);
        RunTime.setValue("user_info", json);
        if (isNotify) {
            EventBus.getDefault().post(new CommonEvent(1));
        }
    }

    /**
     * Returns the uid of the last user who logged out, or an empty string if none was saved.
     */
    public static String getLogoutId() {
        return SharedPrefsUtils.getString2("logout_id", "");
    }

    private static void saveLogoutId() {
        if (currentUser != null) {
            SharedPrefsUtils.putString("logout_id", currentUser.getUid());
        }
    }

    private static void clearUserInfo() {
        RunTime.setValue("user_info", "");
        currentUser = null;
    }

    public static void showAuthorizeDialog(Activity activity, int iconRes, String content, @Nullable IUserAuthorizeCallback callback) {
        LoginDialog dialog = LoginDialog.getInstance(activity);
        dialog.setHeader(iconRes, content);
        dialog.setCallback(callback);
        // The callback is also kept in a static field, so getAuthorizeCallback returns the latest
        // one, null included, until this method is called again.
        authorizeCallback = callback;
        dialog.show();
    }

    public static IUserAuthorizeCallback getAuthorizeCallback() {
        return authorizeCallback;
    }

    /**
     * Sends the stored push device token and the uid, using empty strings for a missing token or
     * for no valid session. If checkSessionValid finds a user without a cookie, it calls logout,
     * which calls this method again. On that inner pass currentUser is already null, so the server
     * is updated once with an empty uid, then again here.
     */
    public static void syncTokenToServer() {
        User currentUser;
        if (checkSessionValid()) {
            currentUser = getCurrentUser();
        } else {
            currentUser = null;
        }
        String uid;
        if (currentUser != null && currentUser.getUid() != null) {
            uid = currentUser.getUid();
        } else {
            uid = "";
        }
        String agooToken = RunTime.getValue("agoo_device_token");
        if (TextUtils.isEmpty(agooToken)) {
            agooToken = "";
        }

        DebugLog.info("UserManager","updateOnServer agooToken: " + agooToken + ", userId: " + uid);
        MGHttpManager.getInstance().updateNotice(agooToken, uid, null);
    }

    /**
     * Returns "not_login" when no user is held, the user's identity type otherwise, and "unknown"
     * when that type is null or empty.
     */
    public static String getIdentityType() {
        String identityType;
        if (currentUser == null) {
            identityType = "not_login";
        } else {
            identityType = currentUser.getIdentityType();
        }
        if (TextUtils.isEmpty(identityType)) {
            identityType = "unknown";
        }
        return identityType;
    }
}
