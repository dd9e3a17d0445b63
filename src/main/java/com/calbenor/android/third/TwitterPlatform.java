/*
 * Twitter sign-in and tweet posting. login stores the callback, starts the proxy activity with
 * LoginArgs set to TWITTER, and registers on EventBus for the PlatformResult. shareContent hands
 * the active session's token and the text to TweetUploadService. initTwitter sets up the SDK
 * before TwitterCore is used.
 */
package com.calbenor.android.third;

import android.content.Context;
import android.content.Intent;

import com.calbenor.android.third.proxy.LoginArgs;
import com.calbenor.android.third.proxy.PlatformResult;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.TweetUploadService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TwitterPlatform extends AbsThirdPlatform<TwitterSession> {
    private AbsThirdPlatform.LoginCallback<TwitterSession> callback;

    public static void initTwitter() {
        // Uses the application-wide context from AppHolder rather than an instance context.
        Twitter.initialize(AppHolder.getContext());
    }

    TwitterPlatform(Context context) {
        super(context);
    }

    @Override
    public boolean isAvailable() {
        return ActivityUtils.isAppInstalled(getContext(), "com.twitter.android");
    }

    @Override
    public void login(LoginCallback<TwitterSession> callback) {
        this.callback = callback;
        LoginArgs loginArgs = new LoginArgs(getContext());
        loginArgs.setPlatform(PlatformFactory.Platform.TWITTER);
        getContext().startActivity(loginArgs.getIntent());
        registerForResult();
    }

    public void shareContent(ShareContent shareContent) {
        // The session comes from the SDK's session manager, not from the TwitterSession passed to
        // the login callback.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        Intent intent = new Intent(getContext(), TweetUploadService.class);
        intent.putExtra("EXTRA_USER_TOKEN", session.getAuthToken());
        // The text is the message, a space, then the link. With no link, the text is the message
        // alone.
        intent.putExtra("EXTRA_TWEET_TEXT", shareContent.getLink() == null ? shareContent.getMessage()
                : shareContent.getMessage() + " " + shareContent.getLink());
        // Posting happens in the service, so this returns without knowing whether the tweet was
        // sent.
        getContext().startService(intent);
    }

    @Subscribe
    public void onTwitterLoginEvent(PlatformResult<TwitterSession> result) {
        handleLoginResult(result, callback, subject);
        // Unregistering here undoes registerForResult, ending this login's turn on the bus.
        callback = null;
        EventBus.getDefault().unregister(this);
    }
}
