/*
 * LiveData that delivers each set value at most once. setValue raises a pending flag, and each
 * wrapped observer forwards a change only if it can clear that flag first. A value that LiveData
 * replays to a newly active or re-subscribed observer finds the flag already cleared and is
 * skipped.
 */
package com.calbenor.android.base.arch;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription, used for events like
 * navigation and Snackbar messages.
 * <p>
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if a new
 * value has been explicitly set.
 *
 * @param <T> The type of data held by this instance
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * True between a setValue and the first observer wrapper that consumes it.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(LifecycleOwner owner, final Observer<T> observer) {
        // With several observers, the first wrapper to run clears the flag, so the others get
        // nothing.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // pending是true的时候才onChanged，并且这时候置位false，这样避免onPause onResume的时候还是触发onChanged
                // 也就去掉了非单次调用逻辑
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    public @Override
    void setValue(@Nullable T t) {
        // Raised before super.setValue, since that call dispatches to observers right away and
        // they check the flag.
        pending.set(true);
        super.setValue(t);
    }

}
