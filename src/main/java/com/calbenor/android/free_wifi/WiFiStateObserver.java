/*
 * Checks Wi-Fi on a worker thread and reports one of five states to registered callbacks.
 * checkWifiAsync runs checkWifiState on WorkThreadPool, which tests in order: whether Wi-Fi is on,
 * whether the active network is Wi-Fi, whether the SSID has the free-Wi-Fi prefix, and finally
 * what WifiAuthHelper.probeNetworkState returns from its HTTP probe. The first failing test
 * decides the state. Each result goes through notifyState and AppHolder.post to dispatchState,
 * which walks the inherited items collection under its lock. The lazily created singleton keeps
 * the context AppHolder supplies.
 */
package com.calbenor.android.free_wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.collection.SafeCollection;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.thread.WorkThreadPool;

/**
 * Wifi状态观察，通知包括:
 * 1. 未开WIFI
 * 2. 未连WIFI
 * 3. 已连WIFI，但SSID不匹配或探测请求失败
 * 4. 已连WIFI，网络可用
 * 5. 已连WIFI，需要认证
 */
public class WiFiStateObserver extends SafeCollection<WiFiStateObserver.Callback> {

    /**
     * Each checkWifiState run reports exactly one of the constants below, because every branch
     * either notifies once or reaches a probe that returns only 0, 1 or 2.
     */
    public interface Callback {

        int WIFI_DISABLE = 1;
        int WIFI_DISACTIVE = 2;
        int WIFI_MISMATCH = 3;
        int WIFI_AVAILABLE = 4;
        int WIFI_AUTHABLE = 5;

        void onFreeWifiState(int state);
    }

    private static WiFiStateObserver instance;
    private Context context;

    private WiFiStateObserver() {
        context = AppHolder.getContext();
    }

    /**
     * Double-checked lazy creation; the first call builds the instance with whatever context
     * AppHolder holds at that moment.
     */
    public static WiFiStateObserver getInstance() {
        if (instance == null) {
            synchronized (WiFiStateObserver.class) {
                if (instance == null) {
                    instance = new WiFiStateObserver();
                }
            }
        }
        return instance;
    }

    public void checkWifiAsync() {
        WorkThreadPool.execute(
            () -> checkWifiState()
        );
    }

    private void checkWifiState() {
        if (!isWifiEnabled(context)) {
            // Wifi未开启
            notifyState(Callback.WIFI_DISABLE);
            return;
        } else if (!isConnectedToWifi(context)) {
            // 可用Wifi未连入
            notifyState(Callback.WIFI_DISACTIVE);
            return;
        } else {
            String ssid = getCurrentSsid(context);
            // A null or empty SSID is not treated as a mismatch. On Android P and later
            // getCurrentSsid returns null, so there the decision rests on the HTTP probe alone.
            if (!TextUtils.isEmpty(ssid) && !isFreeWifiSsid(ssid)) {
                notifyState(Callback.WIFI_MISMATCH);
                // SSID不匹配
                return;
            }
        }
        // Probe codes map as 0 to mismatch, 1 to available and 2 to authable. A probe that ended
        // on the portal has also stored the gateway data that WifiAuthHelper needs for
        // authentication.
        int networkState = WifiAuthHelper.probeNetworkState();
        if (networkState == 0) {
            notifyState(Callback.WIFI_MISMATCH);
        } else if (2 == networkState) {
            notifyState(Callback.WIFI_AUTHABLE);
        } else if (1 == networkState ){
            notifyState(Callback.WIFI_AVAILABLE);
        }
    }

    private void notifyState(final int state) {
        AppHolder.post(
            () -> dispatchState(state)
        );
    }

    private void dispatchState(int state) {
        // Locks items for the whole loop, so every callback runs while that lock is held; null
        // entries are skipped.
        synchronized (items) {
            for (Callback callback : items) {
                if (callback != null) {
                    callback.onFreeWifiState(state);
                }
            }
        }
    }

    /**
     * Below Android M the SSID comes from WifiManager's connection info, which reports it in
     * double quotes. From M up to P it comes from the active NetworkInfo's extra info. Both values
     * pass through StringUtils.stripQuotes. From P on nothing is queried and null is returned.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager connectManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ssid = connectManager.getConnectionInfo().getSSID();
            return StringUtils.stripQuotes(ssid);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            return StringUtils.stripQuotes(networkInfo.getExtraInfo());
        }
        return ssid;
    }

    public static boolean isFreeWifiSsid(String ssid) {
        // Case-insensitive prefix test: the SSID is upper-cased before it is compared with the
        // upper-case prefix, so a lower-case or mixed-case prefix still matches. A null or empty
        // SSID is never free.
        return !TextUtils.isEmpty(ssid) && ssid.toUpperCase().startsWith("VAKA");
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * True only when a ConnectivityManager exists, it has an active network, and that network's
     * type is TYPE_WIFI; any missing piece gives false.
     */
    public static boolean isConnectedToWifi(Context context) {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    result = true;
                }
            }
        }
        return result;
    }
}
