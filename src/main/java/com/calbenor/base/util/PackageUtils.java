/*
 * Answers package questions through PackageManager and ApplicationInfo: whether a given package is
 * installed, and where this app's APK file lives.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
    
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if(context == null || packageName == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // Any exception, including NameNotFoundException for an absent package, leaves the
            // result false.
            packageManager.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch(Exception e) {
        
        }
        
        return isInstalled;
    }
    
    public static String getApkPath(Context context) {
        if(context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if(info != null) {
                // sourceDir is the path of this app's base APK.
                return info.sourceDir;
            }
        }
        return null;
    }
}
