package com.calbenor.base.network;

import android.net.Uri;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.BaseInterface;
import com.calbenor.base.app.RunTime;

public class ServerUrls {

    // 線上時優先使用應用提供的域名，否則使用測試服務器
    public static String getBaseUrl() {
        if (isServerOnline()) {
            BaseInterface baseInterface = AppHolder.getBaseInterface();
            String domain = null;
            if (baseInterface != null) {
                domain = baseInterface.getDomain();
            }
            // A null or empty domain, or no BaseInterface registered, falls back to the fixed
            // primary host.
            return (TextUtils.isEmpty(domain))? "https://primary.example" : domain;
        }else {
            return "https://sandbox.example";
        }
    }

    public static String getUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * Defaults to true, so the online hosts are used until setServerOnline(false) has been stored.
     */
    public static boolean isServerOnline() {
        return RunTime.getBoolean("serverOnline", true);
    }

    public static void setServerOnline(boolean value) {
        RunTime.setBoolean("serverOnline", value);
    }

    public static String getHost2(){
         Uri uri = Uri.parse(getBaseUrl());
         return uri.getHost();
    }

    /**
     * Unlike getBaseUrl, this ignores the app-provided domain and always uses one of the two fixed
     * hosts.
     */
    public static String getSettingsUrl() {
        String url = (isServerOnline())?
                "https://primary.example":
                "https://sandbox.example";
        return url + "/gateway/settings/v1/config";
    }

    public static String getSecureUrl(String path) {
        String base = isServerOnline()?
                "https://primary.example":
                "https://sandbox.example";
        return base + path;
    }
}
