/*
 * Answers connectivity questions from ConnectivityManager's active network. Every public method
 * goes through getActiveNetworkInfo, which turns a null context, a missing service or a thrown
 * permission error into null. That null then reads as not connected, or as "none". The boolean
 * methods all end in isNetworkConnected, getAccessType ends in getNetworkType, and the no-argument
 * forms use AppHolder's context.
 */
package com.calbenor.base.util.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calbenor.base.app.AppHolder;

/**
 * State of the active network. The no-argument forms use the application context.
 */
public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            // A missing ACCESS_NETWORK_STATE permission reads as no network.
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // isConnected is false while a network is still connecting, so only a usable link counts.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkConnected(AppHolder.getContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static boolean isConnected() {
        return isNetworkConnected();
    }

    public static boolean isAvailable() {
        return isNetworkConnected();
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "unknown" for another connected network, or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Wi-Fi is checked before any mobile subtype, and other transports such as Ethernet give
        // "unknown".
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Each radio technology is grouped by its generation: HSPAP counts as 3g, LTE as 4g and NR
        // as 5g. Any subtype not listed, including an unknown one, gives "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "unknown";
        }
    }

    public static String getNetworkType() {
        // If AppHolder has no context yet, the null check in getActiveNetworkInfo gives "none".
        return getNetworkType(AppHolder.getContext());
    }

    /**
     * The access network logged with every event; the same names as getNetworkType.
     */
    public static String getAccessType(Context context) {
        return getNetworkType(context);
    }
}
