/*
 * Opens an app's store page. When the Play Store package is installed the link is sent to it as
 * the explicit target, and otherwise to any app that handles the URL. getMarketUrl and
 * getPlayStoreUrl build the market: and https links, and openAppStore uses the market: form for
 * the store and the https form for the fallback. Every launch goes through startActivitySafely,
 * which returns false instead of throwing.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbenor.base.util.log.DebugLog;

public final class StoreUtils {
    
    public static String getMarketUrl(String appPackage) {
        return "market://details?id=" + appPackage;
    }
    
    public static String getPlayStoreUrl(String appPackage, String from) {
        String Play_Store_URL = "https://play.google.com/store/apps/details?id=" + appPackage;
        if (!TextUtils.isEmpty(from)) {
            // from is appended unencoded, so "home" adds &utm_source=home, while null or empty
            // adds nothing.
            Play_Store_URL += "&utm_source=" + from;
        }
        return Play_Store_URL;
    }
    
    public static void openAppStore(Context context, String appPackage) {
        if (isPlayStoreInstalled(context)) {
            openInPlayStore(context, getMarketUrl(appPackage));
        } else {
            // The fallback gets the https form, and the empty from leaves out utm_source.
            openInBrowser(context, getPlayStoreUrl(appPackage, ""));
        }
    }
    
    public static void openStoreUrl(Context context, String storeUrl) {
        if (isPlayStoreInstalled(context)) {
            openInPlayStore(context, storeUrl);
        } else {
            // The same URL goes to either target unchanged.
            openInBrowser(context, storeUrl);
        }
    }
    
    public static boolean openInPlayStore(Context context, String storeUrl) {
        boolean opened = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(storeUrl));
            // NEW_TASK lets a context that is not an Activity, such as the application context,
            // start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // setPackage limits resolution to the Play Store app, so no other handler or chooser
            // takes the link.
            intent.setPackage("com.android.vending");
            
            opened = startActivitySafely(context, intent);
        } catch(Exception e) {
            DebugLog.error(Log.getStackTraceString(e));
        }
        
        return opened;
    }
    
    public static boolean openInBrowser(Context context, String url) {
        boolean opened = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            opened = startActivitySafely(context, intent);
        } catch(Exception e) {
            DebugLog.error(Log.getStackTraceString(e));
        }
        
        return opened;
    }
    
    public static boolean isPlayStoreInstalled(Context context) {
        return PackageUtils.isPackageInstalled(context, "com.android.vending");
    }
    
    private static boolean startActivitySafely(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return false;
        }
        
        try {
            ctx.startActivity(intent);
            return true;
        } catch(Throwable e) {
            return false;
        }
    }
}
