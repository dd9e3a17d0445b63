/*
 * Ties one ShareMoreBroadcast to an activity lifecycle: the constructor registers it for the given
 * action, and onDestroy unregisters it.
 */
package com.calbenor.android.manager.share;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

public class ShareMoreBroadcastComponent implements DefaultLifecycleObserver {

    private Context context;
    private ShareMoreBroadcast receiver;

    public ShareMoreBroadcastComponent(Context context, String action) {
        this.context = context;
        receiver = new ShareMoreBroadcast();
        IntentFilter intentFilter = new IntentFilter(action);
        this.context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        context.unregisterReceiver(receiver);
        // Removing the observer keeps this component from being called again after destroy.
        owner.getLifecycle().removeObserver(this);
    }
}
