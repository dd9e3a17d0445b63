/*
 * Base type for the third-party sign-in platforms. Each subclass reports whether it can run on the
 * device and starts a login. Subclasses that start a proxy activity call registerForResult after
 * starting it, so their @Subscribe method gets the PlatformResult from the default EventBus.
 * handleLoginResult then turns that result's code into calls on a LoginCallback and an optional
 * PublishSubject.
 */
package com.calbenor.android.third;

import android.content.Context;

import com.calbenor.android.third.auth.AuthOutcome;
import com.calbenor.android.third.proxy.PlatformResult;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.subjects.PublishSubject;

public abstract class AbsThirdPlatform<T> {
    private Context context;

    /**
     * Optional stream for the login outcome. handleLoginResult checks it for null, so a platform
     * can report through the callback alone.
     */
    protected PublishSubject<AuthOutcome<T>> subject;

    AbsThirdPlatform(Context context) {
        this.context = context;
    }

    public abstract boolean isAvailable();

    /**
     * One of the three methods is called per finished login, chosen by the result code in
     * handleLoginResult.
     */
    public interface LoginCallback<T> {
        void onSuccess(T signInCredential);

        void onError(Exception e);

        void onCancel();
    }

    public abstract void login(LoginCallback<T> callback);

    /**
     * Link and message for a share. Both start as null; TwitterPlatform.shareContent leaves the
     * link out when it is null.
     */
    public static class ShareContent {
        private String link;
        private String message;

        public void setLink(String link) {
            this.link = link;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getLink() {
            return link;
        }

        public String getMessage() {
            return message;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Subscribes this platform for its login result. A login started again before the result of
     * the last one keeps the one registration, which EventBus would refuse to repeat.
     */
    void registerForResult() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    <T> void handleLoginResult(PlatformResult<T> result, LoginCallback<T> callback, PublishSubject<AuthOutcome<T>> subject) {
        // The subject is told before the callback in each branch. On success it emits one wrapped
        // value and completes. On failure it gets onError with no value. Any other code, such as
        // 0, counts as a cancel: the subject emits AuthOutcome.cancelled() and completes, and the
        // callback gets onCancel.
        switch (result.getCode()) {
            // success
            case 9001:
                if (null != subject) {
                    subject.onNext(AuthOutcome.wrap(result.getData()));
                    subject.onComplete();
                }
                if (null != callback) {
                    callback.onSuccess(result.getData());
                }
                break;
            // failure
            case 9002:
                if (null != subject) {
                    subject.onError(result.getError());;
                }
                if (null != callback) {
                    callback.onError(result.getError());
                }
                break;
            default:
                if (null != subject) {
                    subject.onNext(AuthOutcome.cancelled());
                    subject.onComplete();
                }
                if (null != callback) {
                    callback.onCancel();
                }
        }
    }
}
