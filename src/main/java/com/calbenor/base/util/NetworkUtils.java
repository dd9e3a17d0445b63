/*
 * Exposes the crypto NetworkUtil statics under two more names through inheritance and adds no code
 * of its own.
 */
package com.calbenor.base.util;

/**
 * The network checks of com.calbenor.base.util.crypto.NetworkUtil, also reachable as
 * NetworkUtils.NetworkUtil.
 */
public class NetworkUtils extends com.calbenor.base.util.crypto.NetworkUtil {

    public static class NetworkUtil extends com.calbenor.base.util.crypto.NetworkUtil {
    }
}
