/*
 * Keeps one process-wide receiver for connectivity broadcasts and passes each broadcast to a
 * static observer list. register and unregister attach and detach the receiver on the application
 * context under the class lock, so it is registered at most once. Observers sit in their own list
 * under a separate lock. onReceive reads the network state once and calls every observer with
 * either connected and its type, or disconnected.
 */
package com.calbenor.android.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for connectivity changes while registered and tells the observers whether the network
 * came up (with its type) or went down.
 */
public class NetStateChangeReceiver extends BroadcastReceiver {

    public interface NetStateChangeObserver {
        void onNetConnected(String netType);

        void onNetDisconnected();
    }

    private static NetStateChangeReceiver receiver;
    private static final List<NetStateChangeObserver> observers = new ArrayList<>();

    public static synchronized void register() {
        if (receiver == null) {
            receiver = new NetStateChangeReceiver();
            AppHolder.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unregister() {
        if (receiver != null) {
            AppHolder.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void registerObserver(NetStateChangeObserver observer) {
        synchronized (observers) {
            // Null and duplicate observers are ignored, so each observer is called at most once
            // per broadcast.
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public static void unregisterObserver(NetStateChangeObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        List<NetStateChangeObserver> current;
        synchronized (observers) {
            // Observers are called on a copy, outside the lock, so a callback can register or
            // unregister observers without a concurrent modification.
            current = new ArrayList<>(observers);
        }
        boolean connected = NetworkUtil.isNetworkConnected(context);
        // The type is looked up only when connected. On disconnect, observers get no type.
        String netType = connected ? NetworkUtil.getNetworkType(context) : null;
        for (NetStateChangeObserver observer : current) {
            if (connected) {
                observer.onNetConnected(netType);
            } else {
                observer.onNetDisconnected();
            }
        }
    }
}
