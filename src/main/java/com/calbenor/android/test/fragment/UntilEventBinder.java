/*
 * Builds an RxLifecycle transformer for any LifecycleOwner that ends the stream it is composed
 * into when the given lifecycle event occurs.
 */
package com.calbenor.android.test.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.support.annotation.NonNull;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle2.LifecycleTransformer;

public class UntilEventBinder {

    public static <T> LifecycleTransformer<T> bindUntilEvent(LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        return AndroidLifecycle.createLifecycleProvider(owner)
                .bindUntilEvent(event);
    }
}
