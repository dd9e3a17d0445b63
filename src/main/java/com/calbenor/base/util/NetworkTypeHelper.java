/*
 * Wraps a context so the network type can be read on demand; each call asks crypto.NetworkUtil
 * again and nothing is cached.
 */
package com.calbenor.base.util;

import android.content.Context;

import com.calbenor.base.util.crypto.NetworkUtil;

/**
 * Reads the network type live for RunTime's "network_type" key.
 */
public class NetworkTypeHelper {
    private final Context context;

    public NetworkTypeHelper(Context context) {
        this.context = context;
    }

    public String getNetworkType() {
        return NetworkUtil.getNetworkType(context);
    }
}
