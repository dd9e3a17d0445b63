/*
 * Runs a third-party login in two stages. First the platform SDK authorizes the user, then the
 * result is turned into tokens that are sent to the app server through thirdLogin, and the
 * returned user is stored through UserManager. Each stage may start itself again after a failure.
 * canRetryAuthorization and canRetryServer decide this from per-instance counters and start times,
 * which the mark methods set and the reset methods clear. After a successful login, autoLogin
 * reads the email from the stored Google or Facebook account and posts it with updateProfile.
 * LoginLogBuilder sends the login events to the analytics dispatcher.
 */
package com.calbenor.android.core.manager.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.third.AbsThirdPlatform;
import com.calbenor.android.third.PlatformFactory;
import com.calbenor.android.third.auth.SignInCredential;
import com.calbenor.base.R;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.log.DebugLog;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录管理类
 */
public class UserLoginManager {

    private static final String TAG = "Social-SignIn";

    /**
     * Values sent to thirdLogin. Google and Facebook leave userName and secret null, and
     * only the Twitter mapping fills all five. The platform string matches what platformName
     * returns and what restoreSession compares with getIdentityType().
     */
    private static final class AuthParams {
        String userId;
        String platform;
        String accessToken;
        String userName;
        String secret;

        public AuthParams(String userId, String platform, String accessToken, String userName, String secret) {
            this.userId = userId;
            this.platform = platform;
            this.accessToken = accessToken;
            this.userName = userName;
            this.secret = secret;
        }
    }

    /**
     * While one of these flags is set, its mark method leaves the start time unchanged, so a retry
     * is timed from the first attempt of the run.
     */
    private boolean authorizing;
    private boolean serverRequesting;

    private long authStartTime;
    private long serverStartTime;

    /**
     * Failed attempts in the current run. canRetryAuthorization and canRetryServer raise these
     * counts, and resetAuthState and resetServerState set them back to zero.
     */
    private int authRetryCount = 0;
    private int serverRetryCount = 0;

    /**
     * Static entry point for refreshing the stored user's email. loginToServer calls it after a
     * successful server login.
     */
    static void autoLogin() {
        restoreSession();
    }

    /**
     * T is the result type the platform SDK delivers, such as SignInCredential, TwitterSession or
     * LoginResult, and handleAuthResult chooses the mapping by the runtime type.
     */
    private <T> void authorizeWithPlatform(final PlatformFactory.Platform platform, final Activity activity, final String source, final IUserAuthorizeCallback callback) {
        AbsThirdPlatform thirdPlatform = PlatformFactory.getPlatform(platform, activity);
        markAuthStart();
        thirdPlatform.login(new AbsThirdPlatform.LoginCallback<T>() {
            @Override
            public void onSuccess(T t) {
                DebugLog.debug(TAG, platform.name() + " auth success !");
                // The auth state is reset once handleAuthResult returns. At that point the server
                // request has been started but not finished.
                handleAuthResult(platform, source, t, callback);
                resetAuthState();
            }

            @Override
            public void onCancel() {
                DebugLog.debug(TAG, platform.name() + " auth cancel!");
                LoginLogBuilder.create().setActionDetail(platformName(platform)).setAction("login_cancel").send();
                if (callback != null) {
                    callback.onCancel();
                }
                resetAuthState();
            }

            @Override
            public void onError(Exception e) {
                DebugLog.error(TAG, platform.name() + " auth error!" + Log.getStackTraceString(e));
                LoginLogBuilder.create().setActionDetail(platformName(platform)).setAction("login_fail").setErrorType("authrize").setError(authErrorMessage(e)).send();
                // A retry calls this method again. Because authorizing is still true,
                // markAuthStart keeps the original authStartTime.
                if (canRetryAuthorization(platform, e)) {
                    authorizeWithPlatform(platform, activity, source, callback);
                } else {
                    Toast.makeText(activity, R.string.login_fail, Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                    resetAuthState();
                }
            }
        });
    }

    public void loginWithFacebook(Activity activity, String source, IUserAuthorizeCallback callback) {
        authorizeWithPlatform(PlatformFactory.Platform.FACEBOOK, activity, source, callback);
    }

    @SuppressLint("CheckResult")
    public void loginWithGoogle(Activity activity, String source, IUserAuthorizeCallback callback) {
        authorizeWithPlatform(PlatformFactory.Platform.GOOGLE, activity, source, callback);
    }

    public void loginWithTwitter(Activity activity, String source, IUserAuthorizeCallback callback) {
        authorizeWithPlatform(PlatformFactory.Platform.TWITTER, activity, source, callback);
    }

    /**
     * Turns the SDK result into AuthParams by checking its runtime type. A type with no mapping
     * ends in onFailed with a "platform not support" exception and no server call.
     */
    private <T> void handleAuthResult(PlatformFactory.Platform platform, String source, T result, IUserAuthorizeCallback callback) {
        AuthParams authParams = null;
        if (result instanceof SignInCredential) {
            authParams = toGoogleParams((SignInCredential) result);
        } else if (result instanceof TwitterSession) {
            authParams = toTwitterParams((TwitterSession) result);
        } else if (result instanceof LoginResult) {
            authParams = toFacebookParams((LoginResult) result);
        }

        if (authParams != null) {
            loginToServer(platform, source,authParams, callback);
        } else {
            callback.onFailed(new Exception("platform not support"));
        }
    }

    private void loginToServer(final PlatformFactory.Platform platform, String source, AuthParams params, IUserAuthorizeCallback callback) {
        markServerStart();
        final String platformName = platformName(platform);
        // Google and Facebook send null for userName and secret, so only a Twitter login fills all
        // five arguments.
        MGHttpManager.getInstance().thirdLogin(params.userId, params.platform, params.accessToken, params.userName, params.secret, new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
            @Override
            public void handleResponse(BaseDataApiModel<ServerCardModel> baseDataApiModel) {
                onLoginSuccess(baseDataApiModel);
            }

            public void onLoginSuccess(BaseDataApiModel<ServerCardModel> baseDataApiModel) {
                DebugLog.debug(TAG, platform.name() + " login success!");
                LoginLogBuilder.create().setActionDetail(platformName).setAction("login_suc").send();
                // Stores the server user as the current user. restoreSession, called just below
                // through autoLogin, reads this user.
                UserManager.login(baseDataApiModel.getData().getUser());
                Toast.makeText(AppHolder.getContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onSuccess();
                }
                DebugLog.debug(TAG, "user = " + com.alibaba.fastjson.JSON.toJSONString(baseDataApiModel.getData().getUser()));
                // Runs after UserManager.login, so restoreSession finds the new user and its
                // identity type.
                UserLoginManager.autoLogin();
                resetServerState();
            }

            @Override
            public void onResponseFail(Throwable e) {
                DebugLog.error(TAG, platform.name() + (e != null ? e.getMessage() : "login fail!"));
                LoginLogBuilder.create().setActionDetail(platformName).setAction("login_fail").setSource(source).setErrorType("server").setError(serverErrorMessage(e)).send();
                // A retry sends the same params again. markServerStart keeps the original
                // serverStartTime because serverRequesting is still true.
                if (canRetryServer(platform, e)) {
                    loginToServer(platform, source, params, callback);
                } else {
                    Toast.makeText(AppHolder.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                    resetServerState();
                }
            }
        });
    }

    /**
     * Maps the enum to the lowercase strings used in logs and identity types. Any platform not
     * listed gives an empty string.
     */
    private static String platformName(PlatformFactory.Platform platform) {
        String platformStr = "";
        switch (platform) {
            case FACEBOOK:
                platformStr = "facebook";
                break;
            case TWITTER:
                platformStr = "twitter";
                break;
            case GOOGLE:
                platformStr = "google";
                break;
            default:
                break;
        }
        return platformStr;
    }

    /**
     * A null error is not retried. For an ApiException, only NETWORK_ERROR, ERROR and
     * INTERNAL_ERROR are retried, and every other exception type counts as retryable.
     */
    private boolean isRetryableError(Throwable throwable) {
        if (throwable == null) return false;

        if (throwable instanceof ApiException) {
            int statusCode = ((ApiException) throwable).getStatusCode();
            return statusCode == CommonStatusCodes.NETWORK_ERROR
                    || statusCode == CommonStatusCodes.ERROR
                    || statusCode == CommonStatusCodes.INTERNAL_ERROR;
        }

        return true;
    }

    private AuthParams toGoogleParams(SignInCredential credential) {
        GoogleSignInAccount account = credential.getAccount();
        // Google sends the ID token in the accessToken slot and uses the account id as userId.
        return new AuthParams(account.getId(), "google", credential.getIdToken(), null, null);
    }

    private AuthParams toTwitterParams(TwitterSession session) {
        // Twitter supplies both the OAuth token and its secret, plus the screen name.
        return new AuthParams(String.valueOf(session.getUserId()), "twitter", session.getAuthToken().token, session.getUserName(), session.getAuthToken().secret);
    }

    private AuthParams toFacebookParams(LoginResult loginResult) {
        return new AuthParams(loginResult.getAccessToken().getUserId(), "facebook", loginResult.getAccessToken().getToken(), null, null);
    }


    /**
     * Falls back to a fixed text when the exception is null or has an empty message, so the log
     * always carries an error string.
     */
    private String authErrorMessage(Throwable e) {
        String message = e == null ? null : e.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = "authrize fail";
        }
        return message;
    }

    private String serverErrorMessage(Throwable e) {
        String message = e == null ? null : e.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = "acme server fail";
        }
        return message;
    }

    /************************* authorize retry logic *****************************/

    private void markAuthStart() {
        // Returns early during a retry, so authStartTime keeps the time of the first attempt.
        if (authorizing) return;
        authorizing = true;
        authStartTime = System.currentTimeMillis();
        DebugLog.debug(TAG, "startAuthorization");
    }

    private void resetAuthState() {
        authorizing = false;
        authRetryCount = 0;
        DebugLog.debug(TAG, "resetAuthorizationRetryData");
    }

    /**
     * A retry is allowed when the run started within the configured interval, 10 s by default, or
     * when this is the first failure. The count is raised before the comparison. For example, a
     * first failure at 12 s gives count 1, which is below 2, so it retries. A second failure at 12
     * s gives count 2 outside the interval, so it stops. A failure at 3 s retries whatever the
     * count is.
     */
    private boolean canRetryAuthorization(PlatformFactory.Platform platform, Throwable e) {
        int respondTime = getRetryConfig() == null ? 10 : getRetryConfig().retryAuthorizationInterval;
        boolean isValidInterval = System.currentTimeMillis() - authStartTime < respondTime * 1000L;
        boolean isValidRetryTime = ++authRetryCount < 2;
        DebugLog.debug(TAG, "canRetryAuthorization isValidInterval = " + isValidInterval + ",isValidRetryTime = " + isValidRetryTime
                + ",mRetryAuthorizationTimes = " + authRetryCount);
        if (!(isValidInterval || isValidRetryTime)) {
            return false;
        }

        // Google errors must also pass isRetryableError. Facebook and Twitter errors are retried
        // whenever the time or count rule allows it.
        if (platform == PlatformFactory.Platform.GOOGLE) {
            return isRetryableError(e);
        }

        return true;
    }


    /************************* server retry logic *****************************/
    private void markServerStart() {
        // Returns early during a retry, so serverStartTime keeps the time of the first request.
        if (serverRequesting) return;
        serverRequesting = true;
        serverStartTime = System.currentTimeMillis();
        DebugLog.debug(TAG, "startServer");
    }

    private void resetServerState() {
        serverRequesting = false;
        serverRetryCount = 0;
        DebugLog.debug(TAG, "resetServerRetryData");
    }

    /**
     * Uses the same time-or-first-failure rule as canRetryAuthorization with its own interval and
     * counter, but does not check the error type.
     */
    private boolean canRetryServer(PlatformFactory.Platform platform, Throwable e) {
        int maxRespondTime = getRetryConfig() == null ? 10 : getRetryConfig().retryServerInterval;
        boolean isValidInterval = System.currentTimeMillis() - serverStartTime < maxRespondTime * 1000L;
        boolean isValidRetryTime = ++serverRetryCount < 2;
        DebugLog.debug(TAG, "canRetryServer isValidInterval = " + isValidInterval + ",isValidRetryTime = " + isValidRetryTime + ",mRetryServerTimes = " + serverRetryCount);
        return isValidInterval || isValidRetryTime;
    }

    /**
     * Returns null when no online config has been loaded. The callers then fall back to an
     * interval of 10 seconds.
     */
    private OnlineConfigResponse.ThirdLoginRetryConfig getRetryConfig() {
        if (ConfigManager.getCurrentData() != null) {
            return ConfigManager.getCurrentData().getThirdLoginRetryConfig();
        }

        return null;
    }

    /************************* auto login logic *****************************/
    private static void fetchFacebookProfile() {
        // Returns when there is no token or when isExpired() is true. Only otherwise is the Graph
        // request sent.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null || accessToken.isExpired()) {
            DebugLog.debug(TAG, "FB AccessToken is invalid");
            return;
        }

        // Requests only the id, name and email fields. The result arrives in onFacebookProfile.
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                ((object, response) -> onFacebookProfile(object, response)));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * With a null object only the response is logged. getString throws JSONException when a field
     * is missing, so a profile without an email updates nothing.
     */
    private static void onFacebookProfile(JSONObject object, GraphResponse response) {
        if (object == null) {
            DebugLog.debug(TAG, "response = " + response.toString());
            return;
        }

        try {
            DebugLog.debug(TAG, "object = " + object.toString() + ",response = " + response.toString());
            String email = object.getString("email");
            String userId = object.getString("id");
            String userName = object.getString("name");
            DebugLog.debug(TAG, String.format(Locale.ENGLISH, "email = %s,id = %s,name = %s", email, userId, userName));
            updateUserEmail(PlatformFactory.Platform.FACEBOOK, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void handleGoogleAccount(Context context) {
        // Reads the last account the Google sign-in SDK has stored, which is null if the user
        // never signed in with Google on this device.
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            DebugLog.debug(TAG, String.format(Locale.ENGLISH, "account = %s", account.zac()));
            String email = account.getEmail();
            String userId = account.getId();
            String userName = account.getDisplayName();
            DebugLog.debug(TAG, String.format(Locale.ENGLISH, "email = %s,id = %s,name = %s", email, userId, userName));
            updateUserEmail(PlatformFactory.Platform.GOOGLE, email);
        } else {
            DebugLog.debug(TAG, "the user has not yet signed in to your app with Google. ");
            // the user has not yet signed in to your app with Google.
        }
    }

    /**
     * 重新获取第三方账号 email 信息，当前仅针对 facebook/google 两种
     */
    private static void restoreSession() {
        User user = UserManager.getCurrentUser();
        if (user == null) {
            return;
        }

        // The comparison uses the same lowercase strings as AuthParams.platform. Any other
        // identity type, Twitter included, gets no email refresh.
        if ("google".equals(user.getIdentityType())) {
            handleGoogleAccount(AppHolder.getContext());
        } else if ("facebook".equals(user.getIdentityType())) {
            fetchFacebookProfile();
        }
    }

    @SuppressLint("CheckResult")
    private static void updateUserEmail(PlatformFactory.Platform platform, String email) {
        final String platformName = platformName(platform);
        LoginLogBuilder.create().setActionDetail(platformName).setAction("login_email").putParam("email", email).send();
        MGHttpManager.getInstance().updateProfile(email)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        onEmailUpdated(user);
                    }

                    public void onEmailUpdated(User user) throws Exception {
                        DebugLog.debug(TAG, "updateEmail = " + user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onEmailError(throwable);
                    }

                    public void onEmailError(Throwable throwable) throws Exception {
                        DebugLog.error(TAG, Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * The constructor sets an empty section and the page "dialog". Error and extra fields are kept
     * in a map until send, while the action, action_detail and source go straight into the
     * ClickLogInfo.
     */
    public static class LoginLogBuilder {

        private Map<String, String> params;

        private ClickLogInfo logInfo;

        public static LoginLogBuilder create() {
            return new LoginLogBuilder();
        }

        LoginLogBuilder() {
            params = new HashMap<>();
            logInfo = new ClickLogInfo();
            logInfo.setSection("");
            logInfo.setPage("dialog");
        }

        public LoginLogBuilder setActionDetail(String platform) {
            logInfo.putExtra("action_detail", platform);
            return this;
        }

        public LoginLogBuilder setAction(String action) {
            logInfo.setAction(action);
            return this;
        }

        public LoginLogBuilder setSource(String source) {
            logInfo.setSource(source);
            return this;
        }

        public LoginLogBuilder setError(String error) {
            params.put("error", error);
            return this;
        }

        public LoginLogBuilder setErrorType(String errorType) {
            params.put("error_type", errorType);
            return this;
        }

        public LoginLogBuilder putParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        public void send() {
            // The map is merged into the log info only at send time, so the setters can be called
            // in any order before it.
            logInfo.putExtras(params);
            LogDispatcher.logClick(logInfo);
        }

    }
}
