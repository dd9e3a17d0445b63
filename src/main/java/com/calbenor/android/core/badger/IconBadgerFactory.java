/*
 * Lazily picks one icon badger for the process. It puts the default home launcher's package and
 * the device manufacturer into a parameter map and offers that map to SamsungIconBadger. The
 * badger is initialised and cached only if accept passes. Callers get null when no badger applies.
 */
package com.calbenor.android.core.badger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.HashMap;

public class IconBadgerFactory {
    private static IIconBadger instance = null;

    static IIconBadger getBadger(Context context) {
        // Double-checked locking; a rejected badger is not cached, so each later call builds and
        // tests a new one.
        if (instance == null) {
            synchronized (IconBadgerFactory.class) {
                if (instance == null) {
                    IIconBadger iconBadger = null;
                    HashMap<String, Object> parms = new HashMap<String, Object>();
                    parms.put(IIconBadger.ARG_LAUNCHER, getLauncherPackageName(context));
                    parms.put(IIconBadger.ARG_MANUFACTURER, Build.MANUFACTURER);
                    // 目前仅针对s系列设备进行badge的输出
                    iconBadger = new SamsungIconBadger(context);
                    if (iconBadger.accept(parms)) {
                        iconBadger.init();
                        instance = iconBadger;
                    }
                }
            }
        }
        return instance;
    }


    private static String getLauncherPackageName(Context context) {
        String launcherPackageName = "";
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        // Resolves the activity that handles the HOME intent; if none is found the name stays
        // empty, which the badger rejects.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            launcherPackageName = resolveInfo.activityInfo.packageName;
        }
        return launcherPackageName;
    }
}
