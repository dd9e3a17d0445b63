/*
 * Builds server addresses from a RunTime flag. When the server is marked online, general requests
 * go to the app-supplied domain or else a fixed primary address; otherwise they go to a
 * RunTime-configured or fixed sandbox address. Settings and secure URLs skip the app domain and
 * use the fixed primary address when online. Each call re-reads RunTime, so a setServerOnline
 * change applies to every later call.
 */
package com.calbenor.base.network;

import android.net.Uri;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.BaseInterface;
import com.calbenor.base.app.RunTime;

public class ServerUrls {

    /** RunTime key of the test server's address; unset, the fixed sandbox host is used. */
    public static final String KEY_SANDBOX_URL = "sandbox_server_url";

    // 線上時優先使用應用提供的域名，否則使用測試服務器
    public static String getBaseUrl() {
        if (isServerOnline()) {
            BaseInterface baseInterface = AppHolder.getBaseInterface();
            String domain = null;
            if (baseInterface != null) {
                domain = baseInterface.getDomain();
            }
            // An empty or null domain, or no registered BaseInterface, falls back to the fixed
            // primary address.
            return (TextUtils.isEmpty(domain))? "https://primary.example" : domain;
        }else {
            return getSandboxUrl();
        }
    }

    private static String getSandboxUrl() {
        String url = RunTime.getValue(KEY_SANDBOX_URL);
        return TextUtils.isEmpty(url) ? "https://sandbox.example" : url;
    }

    public static String getUrl(String path) {
        return getBaseUrl() + path;
    }

    public static boolean isServerOnline() {
        // Defaults to online when the flag was never stored.
        return RunTime.getBoolean("serverOnline", true);
    }

    public static void setServerOnline(boolean value) {
        RunTime.setBoolean("serverOnline", value);
    }

    public static String getHost(){
         Uri uri = Uri.parse(getBaseUrl());
         return uri.getHost();
    }

    public static String getSettingsUrl() {
        String url = (isServerOnline())?
                "https://primary.example":
                getSandboxUrl();
        return url + "/gateway/settings/v1/config";
    }

    public static String getSecureUrl(String path) {
        String base = isServerOnline()?
                "https://primary.example":
                getSandboxUrl();
        return base + path;
    }
}
