/*
 * Decides how to run a DelayAction that needs a signed-in user: run it at once, register a guest
 * account over HTTP first, or show the authorize dialog. Three SharedPreferences values steer that
 * choice: "user_logout", "can_create_guest_user" and the "guest_interaction" counter. An explicit
 * logout, an API error -5 from guest registration, or reaching the guest interaction limit each
 * send loginWithAuthorize to the dialog path. runIfConditionMet is the shared branch point: the
 * action gets false when the condition already holds, and true after a dialog success or a new
 * guest user.
 */
package com.calbenor.android.core.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.core.manager.user.IUserAuthorizeCallback;
import com.calbenor.android.core.manager.user.UserLoginManager;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.lib.function.Action;
import com.calbenor.base.lib.function.Action1;
import com.calbenor.base.lib.function.CheckCondition;
import com.calbenor.base.lib.function.DelayAction;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.Random;

/**
 * 类描述：登陆相关的业务逻辑
 *
 */

public class LoginHelper {


    /**
     * 条件满足时直接执行延时动作(参数为false)，否则执行给定动作
     */
    public static void runIfConditionMet(CheckCondition checkCondition, Action unmetAction, DelayAction metAction) {
        // The false flag tells the DelayAction that no new login happened here; every other path
        // in this class that runs it after a login passes true.
        if (checkCondition.isConditionMet()) {
            metAction.run(false);
        } else {
            unmetAction.run();
        }
    }
    
    public static void loginWithResource(Activity activity, int iconRes, int resId, @NonNull DelayAction delayAction) {
        // The string resource is resolved through the application context, and null failure and
        // cancel callbacks are passed, so a failed or cancelled dialog reports nothing to the
        // caller.
        loginWithAuthorize(activity, iconRes, AppHolder.getContext().getString(resId), delayAction, null, null);
    }

    public static void loginWithAuthorize(Activity activity, int iconRes, String content, @NonNull DelayAction delayAction, Action1<Throwable> failedCallAction, Action cancelCallAction) {
        // All three flags are read once, before any branching, so a flag changed later in this
        // call does not alter the route it takes.
        boolean hasLoggedOut = hasLoggedOut();
        boolean enableCreateGuest = canCreateGuestUser();
        // True once the recorded guest interactions reach the limit, for example 3 interactions
        // against the default limit of 3.
        boolean isLimitInteraction = matchGuestInteractionTimes();
        DebugLog.debug("LoginHelper", "hasLogout = " + hasLoggedOut + ",canCreateGuestUser = " + enableCreateGuest + ",matchGuestInteractionTimes = " + isLimitInteraction);
        Action authorizeAction = () -> startAuthorize(activity, iconRes, content, delayAction, failedCallAction, cancelCallAction);
        //用户已经退出，或者不满足游客用户创建条件或者达到游客操作限制，直接唤起登陆
        if (hasLoggedOut || !enableCreateGuest || isLimitInteraction) {
            // If a login is already valid, the action runs with false and no dialog appears;
            // otherwise the authorize dialog is shown.
            runIfConditionMet(LoginHelper::canLoginUser, authorizeAction, delayAction);
        } else {
            Action createGuestAction = () -> createGuestUser(delayAction, authorizeAction, failedCallAction);
            //在游客合法情况下创建游客报错或者游客不合法才弹框登陆
            runIfConditionMet(LoginHelper::canCreateGuestUserNow, createGuestAction, delayAction);
        }
    }

    private static void startAuthorize(Activity activity, int iconRes, String content, @NonNull DelayAction delayAction, Action1 failedCallAction, Action cancelAction) {
        // A dialog success runs the action with true; failure and cancel are forwarded only when
        // the caller supplied the matching callback, otherwise they are dropped.
        UserManager.showAuthorizeDialog(activity, iconRes, content, new IUserAuthorizeCallback() {
            @Override
            public void onSuccess() {
                delayAction.run(true);
            }

            @Override
            public void onFailed(Throwable throwable) {
                if (failedCallAction != null) {
                    failedCallAction.run(throwable);
                }
            }

            @Override
            public void onCancel() {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    private static boolean canLoginUser() {
        return UserManager.checkLoginValid();
    }

    /**
     * authorizeAction is the dialog fallback for registration errors, and throwableFailedCall,
     * when present, replaces that fallback for every error except -5.
     */
    private static void createGuestUser(@NonNull DelayAction delayAction, Action authorizeAction, Action1 throwableFailedCall) {
        MGHttpManager.getInstance().guestRegister(new MGHttpCallback() {
            @Override
            public void handleResponse(Object response) {
                handleGuestResponse((BaseDataApiModel<ServerCardModel>) response);
            }

            public void handleGuestResponse(BaseDataApiModel<ServerCardModel> response) {
                // When the response has no data or no user, nothing else happens: the action does
                // not run and no failure callback is called.
                if (response.getData() != null && response.getData().getUser() != null) {
                    DebugLog.debug("LoginHelper", "user = " + JSON.toJSONString(response.getData().getUser()));
                    UserLoginManager.LoginLogBuilder.create()
                            .setActionDetail("guest")
                            .setAction("login_suc")
                            .send();
                    // The user is stored before the action runs, so the action already sees the
                    // new guest account.
                    UserManager.refreshUser(response.getData().getUser());
                    delayAction.run(true);
                }
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                DebugLog.error("LoginHelper", throwable != null ? throwable.getMessage() : "onResponseFail");
                // An API error -5 permanently disables guest creation, then either runs the action
                // with false, if a login is already valid, or shows the dialog; no login_fail log
                // is sent in this branch.
                if (handleGuestError(throwable)) {
                    runIfConditionMet(this::isLoginValid, authorizeAction, delayAction);
                } else {
                    // For other errors the caller's failure callback takes precedence, and only
                    // without one does the code re-check the login and fall back to the dialog.
                    if (throwableFailedCall != null) {
                        throwableFailedCall.run(throwable);
                    } else {
                        runIfConditionMet(this::isLoginValidAgain, authorizeAction, delayAction);
                    }
                    UserLoginManager.LoginLogBuilder.create()
                            .setActionDetail("guest")
                            .setAction("login_fail")
                            .setError(throwable != null ? throwable.getMessage() : "vaka server fail")
                            .send();
                }
            }

            private boolean isLoginValid() {
                //注册报错要先验证下是否已经登录成功
                return UserManager.checkLoginValid();
            }

            private boolean isLoginValidAgain() {
                return UserManager.checkLoginValid();
            }

        });
    }

    /**
     * A valid session counts as "guest not needed now", so loginWithAuthorize skips registration
     * when this returns true.
     */
    private static boolean canCreateGuestUserNow() {
        return UserManager.checkSessionValid();
    }

    public static void loginForGuestInteraction(Activity activity, int iconRes, String content, @NonNull DelayAction delayAction, Action1<Throwable> failedCallAction, Action cancelCallAction) {
        // Unlike loginWithAuthorize, this ignores the logout and guest flags and only checks
        // whether a login is valid before showing the dialog.
        Action authorizeAction = () -> startGuestAuthorize(activity, iconRes, content, delayAction, failedCallAction, cancelCallAction);
        runIfConditionMet(LoginHelper::isUserLoggedIn, authorizeAction, delayAction);
    }

    private static void startGuestAuthorize(Activity activity, int iconRes, String content, @NonNull DelayAction delayAction, Action1 failedCallAction, Action cancelAction) {
        UserManager.showAuthorizeDialog(activity, iconRes, content, new IUserAuthorizeCallback() {
            @Override
            public void onSuccess() {
                delayAction.run(true);
            }

            @Override
            public void onFailed(Throwable throwable) {
                if (failedCallAction != null) {
                    failedCallAction.run(throwable);
                }
            }

            @Override
            public void onCancel() {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
    }

    private static boolean isUserLoggedIn() {
        return UserManager.checkLoginValid();
    }

    public static void createGuestIfNeeded() {
        // Registers a guest only when UserManager reports a logged-out state and guest creation is
        // still allowed; no caller action is attached, so success only stores the user.
        boolean needCreateGuest = UserManager.isLoggedOut();
        boolean canCreateGuest = canCreateGuestUser();
        DebugLog.debug("LoginHelper", "needCreateGuest = " + needCreateGuest + ",canCreateGuest = " + canCreateGuest);
        if (needCreateGuest && canCreateGuest) {
            MGHttpManager.getInstance().guestRegister(new MGHttpCallback() {

                @Override
                public void handleResponse(Object response) {
                    handleGuestResponse((BaseDataApiModel<ServerCardModel>) response);
                }

                public void handleGuestResponse(BaseDataApiModel<ServerCardModel> response) {
                    if (response.getData() != null && response.getData().getUser() != null) {
                        DebugLog.debug("LoginHelper", "user = " + JSON.toJSONString(response.getData().getUser()));
                        UserLoginManager.LoginLogBuilder.create()
                                .setActionDetail("guest")
                                .setAction("login_suc")
                                .send();
                        UserManager.refreshUser(response.getData().getUser());
                    }
                }

                @Override
                public void onResponseFail(Throwable throwable) {
                    // An error -5 disables future guest creation and skips the failure log; the
                    // error message is logged in every case.
                    if (!handleGuestError(throwable)) {
                        UserLoginManager.LoginLogBuilder.create()
                                .setActionDetail("guest")
                                .setAction("login_fail")
                                .setError(throwable != null ? throwable.getMessage() : "vaka server fail")
                                .send();
                    }
                    DebugLog.error("LoginHelper", throwable != null ? throwable.getMessage() : "onResponseFail");
                }
            });
        }
    }

    //记录主动退出
    public static void logout() {
        // Once set, loginWithAuthorize goes straight to the dialog path and showLoginPrompt uses
        // the default text.
        SharedPrefsUtils.putBoolean("user_logout", true);
    }

    //是否主动退出
    public static boolean hasLoggedOut() {
        return SharedPrefsUtils.getBoolean2("user_logout", false);
    }

    //记录游客创建失败
    private static void disableGuestCreation() {
        // After this, canCreateGuestUser returns false, which keeps both loginWithAuthorize and
        // createGuestIfNeeded away from registration.
        SharedPrefsUtils.putBoolean("can_create_guest_user", false);
    }

    //是否可以创建游客
    private static boolean canCreateGuestUser() {
        return SharedPrefsUtils.getBoolean2("can_create_guest_user", true);
    }

    private static boolean handleGuestError(Throwable throwable) {
        // The stack trace is logged for every error, and true is returned only for API error code
        // -5.
        DebugLog.error("LoginHelper", "createGuestUserLimited " + Log.getStackTraceString(throwable));
        if (MGHttpException.isApiError(throwable, -5)) {
            disableGuestCreation();
            return true;
        }
        return false;
    }

    //记录游客用户操作次数
    public static void recordGuestInteraction() {
        User currentUser = UserManager.getCurrentUser();
        // Only a current guest user is counted; a null user or a non-guest user leaves the counter
        // unchanged.
        if (currentUser != null && currentUser.isGuestUser()) {
            int guestInteraction = SharedPrefsUtils.getInt2("guest_interaction", 0);
            DebugLog.debug("LoginHelper", "guestInteraction = " + guestInteraction);
            SharedPrefsUtils.putInt("guest_interaction", guestInteraction + 1);
        }
    }

    //是否有游客操作
    private static boolean hasGuestInteraction() {
        // Any interaction recorded so far, even one, turns on the guest text in showLoginPrompt.
        int times = SharedPrefsUtils.getInt2("guest_interaction", 0);
        return times > 0;
    }

    //是否达到操作上限
    private static boolean matchGuestInteractionTimes() {
        int interactionTimes = SharedPrefsUtils.getInt2("guest_interaction", 0);
        // With no interactions recorded, the method returns before reading the online config.
        if (interactionTimes == 0) {
            DebugLog.debug("LoginHelper", "interactionTimes = 0");
            return false;
        }
        int maxGuestInteraction = 0;
        OnlineConfigResponse.OnlineData onlineData = ConfigManager.getCurrentData();
        if (onlineData != null) {
            maxGuestInteraction = onlineData.getMaxGuestInteraction();
        }
        // A missing config or a limit of 0 falls back to 3; for example, 2 interactions against a
        // configured 0 become 2 >= 3, which is false.
        if (maxGuestInteraction == 0) {
            maxGuestInteraction = 3;
        }
        DebugLog.debug("LoginHelper", "interactionTimes = " + interactionTimes + ",maxGuestInteraction = " + maxGuestInteraction);
        return interactionTimes >= maxGuestInteraction;
    }

    //===================登陆框提示文案===================

    /**
     * 根据条件拉起不同的授权弹框文案
     */
    public static void showLoginPrompt(Activity activity) {
        Random random = new Random();
        String content;
        if (shouldShowGuestPrompt() && hasGuestInteraction()) {
            // nextInt(7) yields 0 to 6, so the number shown in the text is 3 to 9.
            int count = random.nextInt(7) + 3;
            content = String.format(AppHolder.getContext().getString(R.string.login_for_guest_interaction), String.valueOf(count));
        } else {
            content = AppHolder.getContext().getString(R.string.login_for_default);
        }
        // A null callback is passed, so the dialog's outcome is not reported back to any caller.
        UserManager.showAuthorizeDialog(activity, com.alibaba.vaka.video.R.drawable.login_for_default, content, null);
    }

    //未主动退出且允许创建游客
    private static boolean shouldShowGuestPrompt() {
        return !hasLoggedOut() && canCreateGuestUser();
    }

}
