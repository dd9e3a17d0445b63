/*
 * Lets view models tie reactive streams to the lifecycle of the owner they observe: onCreate
 * stores the owner, and subclasses call bindUntilEvent to get a transformer for it from
 * UntilEventBinder.
 */
package com.calbenor.android.base.vm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.support.annotation.NonNull;

import com.calbenor.android.test.fragment.UntilEventBinder;
import com.trello.rxlifecycle2.LifecycleTransformer;

public class BaseViewModel extends AndroidViewModel implements DefaultLifecycleObserver {
    /**
     * This stays null until onCreate runs, so bindUntilEvent should only be called after the owner
     * reaches ON_CREATE.
     */
    private LifecycleOwner lifecycleOwner;

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    protected <T> LifecycleTransformer<T> bindUntilEvent(@NonNull Lifecycle.Event untilEvent) {
        return UntilEventBinder.bindUntilEvent(lifecycleOwner, untilEvent);
    }
}
