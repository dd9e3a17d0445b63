/*
 * Sets the app's launcher icon badge count for the launcher packages that accept recognises. init
 * finds the app's launch component and reads any existing count from the badge content provider;
 * below API 21 it inserts a zero row when none exists. setIconBadgerCount and clean go through
 * updateBadgeCount, which broadcasts the count on API 21 and later and updates the provider row on
 * older versions. init must run first, because without a component name every update returns
 * false.
 */
package com.calbenor.android.core.badger;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

public class SamsungIconBadger implements IIconBadger {
    private Context context = null;
    private ComponentName componentName = null;
    /**
     * Holds the last count read in init or applied successfully; init also writes it into the row
     * it inserts.
     */
    private int badgeCount = 0;

    SamsungIconBadger(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent componentName stays null, so every later update returns false.
        if (launchIntent == null) {
            return;
        }
        componentName = launchIntent.getComponent();

        final Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");
        Cursor badgeCursor = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {
            badgeCursor = contentResolver.query(
                    CONTENT_URI,
                    new String[]{"_id", "package", "class", "badgecount"},
                    "package=?",
                    new String[]{componentName.getPackageName()},
                    null);
            if (badgeCursor != null) {
                // Moving to before the first row lets moveToNext report whether this package has a
                // row.
                badgeCursor.moveToPosition(-1);
                if (badgeCursor.moveToNext()) {
                    // 保留原有计数
                    badgeCount = badgeCursor.getInt(badgeCursor.getColumnIndex("badgecount"));
                } else {
                    badgeCount = 0;
                    // From API 21 on no row is inserted, because updates there are sent as a
                    // broadcast rather than through the provider.
                    if (Build.VERSION.SDK_INT < 21) {
                        // 没有本应用的记录时，直接插入一条数据
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("package", componentName.getPackageName());
                        contentValues.put("class", componentName.getClassName());
                        contentValues.put("badgecount", badgeCount);
                        contentResolver.insert(CONTENT_URI, contentValues);
                    }
                }
            }
        } catch (Throwable th) {
            // 查询或插入失败时忽略
        } finally {
            if (badgeCursor != null) {
                badgeCursor.close();
            }
        }
    }

    @Override
    public boolean setIconBadgerCount(int count) {
        // Negative counts are rejected before anything is sent, and badgeCount changes only on
        // success: after 5, a failed update to 3 leaves 5.
        if (count < 0) {
            return false;
        }

        boolean ret = updateBadgeCount(count);
        if (ret) {
            badgeCount = count;
            return true;
        }
        return false;
    }

    @Override
    public boolean clean() {
        // setIconBadgerCount(0) already sets badgeCount when it succeeds, so this reset repeats
        // it.
        boolean result = setIconBadgerCount(0);
        if (result) {
            badgeCount = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean accept(HashMap<String, Object> params) {
        // Compares the trimmed launcher package with two names, ignoring case; the manufacturer
        // entry in the map is not used.
        String launcherPackageName = ((String) params.get(IIconBadger.ARG_LAUNCHER)).trim();
        if (launcherPackageName.equalsIgnoreCase("com.sec.android.app.launcher")
                || launcherPackageName.equalsIgnoreCase("com.sec.android.app.twlauncher")) {
            return true;
        }
        return false;
    }

    private boolean updateBadgeCount(int count) {
        if (componentName == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 21) {// Android 5.0 及以上通过广播更新
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            List<ResolveInfo> mInfoList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            // This succeeds when at least one receiver is registered for the badge action; the
            // broadcast is sent only then, and there is no confirmation that it was handled.
            if (mInfoList != null && mInfoList.size() > 0) {
                context.sendBroadcast(intent);
                return true;
            } else {
                return false;
            }
        } else {// Android 5.0 以下直接更新 ContentProvider
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("badgecount", count);
            String[] pkNames = new String[]{componentName.getPackageName()};

            try {
                // Updates only this package's row; the returned row count is ignored, so a missing
                // row still gives true.
                contentResolver.update(Uri.parse("content://com.sec.badge/apps"), contentValues, "package=?", pkNames);
            } catch (Throwable th) {
                return false;
            }
            return true;
        }
    }


    @Override
    public String getName() {
        return "SamsungIconBadger";
    }
}
