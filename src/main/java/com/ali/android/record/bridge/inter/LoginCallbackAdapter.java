/*
 * Routes each LoginCallback entry point to one overridable hook.
 */
package com.ali.android.record.bridge.inter;

/*
* 登录回调的空实现，子类按需覆写 onResult / onError / onComplete
* */
public class LoginCallbackAdapter implements LoginCallback {

    /**
     * Final, so subclasses react through onResult rather than replacing this forwarding.
     */
    @Override
    public final void run(boolean result) {
        onResult(result);
    }

    /**
     * Not final: overriding it skips handleError, so onError would no longer run.
     */
    @Override
    public void run(Throwable error) {
        handleError(error);
    }

    /**
     * Public and final, so code can send an error straight to onError.
     */
    public final void handleError(Throwable error) {
        onError(error);
    }

    @Override
    public final void run() {
        onComplete();
    }

    public void onResult(boolean result) {

    }

    public void onError(Throwable throwable) {

    }

    public void onComplete() {

    }
}
