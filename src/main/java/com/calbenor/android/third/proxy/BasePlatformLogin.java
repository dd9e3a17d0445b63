/*
 * Base for platform login handlers: subclasses start a login and receive activity results, then
 * report through notifySuccess, notifyCancel or notifyError. Each of these posts a PlatformResult
 * on the default EventBus and finishes the host activity. The finished flag lets only the first
 * report reach the bus, so a cancel sent from destroy after a success or error is dropped.
 */
package com.calbenor.android.third.proxy;

import android.app.Activity;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePlatformLogin<T> {

    private Activity activity;
    private LoginArgs args;
    private boolean finished = false;

    public BasePlatformLogin(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public LoginArgs getArgs() {
        // Built from the host activity's intent on first call and reused afterward, so subclasses
        // read the launch extras without parsing them again.
        if (args == null) {
            args = new LoginArgs(getActivity().getIntent());
        }
        return args;
    }

    private void postResult(PlatformResult<T> result) {
        if (finished) {
            return;
        }
        EventBus.getDefault().post(result);
        finished = true;
    }

    protected void notifySuccess(T data) {
        PlatformResult<T> result = new PlatformResult<>(9001, data, null);
        this.postResult(result);
        activity.finish();
    }

    protected void notifyCancel() {
        PlatformResult<T> result = new PlatformResult<>(9004, null, null);
        this.postResult(result);
        activity.finish();
    }

    protected void notifyError(Exception exception) {
        PlatformResult<T> result = new PlatformResult<>(9002, null, exception);
        this.postResult(result);
        activity.finish();
    }

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void start();

    public abstract void destroy();
}
