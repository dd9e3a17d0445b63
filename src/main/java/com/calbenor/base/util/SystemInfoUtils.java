/*
 * Reports memory and storage figures as strings with two decimals in the English locale. Available
 * RAM comes in MB from ActivityManager, and total RAM in MB from the first line of /proc/meminfo.
 * Total and free space come in GB through StatFs for the data directory and for the external
 * storage directory. Each method returns "-1" if anything throws, so callers must treat that
 * string as unknown rather than as a size.
 */
package com.calbenor.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class SystemInfoUtils {
    
    /*
    有关内存的函数
     */
    /* This returns available memory in MB */
    public static String getAvailableMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mMemInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mMemInfo);
            // Binary units: 2147483648 bytes gives 2048.00.
            float ret = (float) (mMemInfo.availMem) / 1024 / 1024;
            // Locale.ENGLISH keeps the decimal point a period, giving 2048.00 rather than 2048,00.
            return String.format(Locale.ENGLISH, "%.02f", ret);
        } catch(Exception ex) {
        }
        return "-1";
    }

    /*
    有关存储的函数
     */

    /* This returns total internal storage in GB */
    public static String getTotalInternalStorage() {
        StatFs stat = null;
        try {
            stat = new StatFs(Environment.getDataDirectory().getPath());
            // The long cast keeps the multiplication from overflowing int: 4096-byte blocks times
            // 16777216 blocks is 2^36 bytes, beyond int range, and prints 64.00.
            float size_in_GB = (long) stat.getBlockSize() * stat.getBlockCount() / 1024.0F / 1024.0F / 1024.0F;
            return String.format(Locale.ENGLISH, "%.02f", size_in_GB);
        } catch(Exception e) {
        }
        return "-1";
    }

    /* This returns available internal storage in GB */
    public static String getAvailableInternalStorage() {
        StatFs stat = null;
        try {
            stat = new StatFs(Environment.getDataDirectory().getPath());
            // Available blocks count only space that apps can use, not blocks reserved for the
            // system.
            float avail_in_GB = (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1024.0F / 1024.0F / 1024.0F;
            return String.format(Locale.ENGLISH, "%.02f", avail_in_GB);
        } catch(Exception e) {
        }
        return "-1";
    }

    /* This returns total external storage in GB */
    public static String getTotalExternalStorage() {
        StatFs stat = null;
        try {
            // A path that StatFs cannot stat makes it throw, and the result is "-1".
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            float size_in_GB = (long) stat.getBlockSize() * stat.getBlockCount() / 1024.0F / 1024.0F / 1024.0F;
            return String.format(Locale.ENGLISH, "%.02f", size_in_GB);
        } catch(Exception e) {
        }
        return "-1";
    }

    /* This returns available external storage in GB */
    public static String getAvailableExternalStorage() {
        StatFs stat = null;
        try {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            float avail_in_GB = (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1024.0F / 1024.0F / 1024.0F;
            return String.format(Locale.ENGLISH, "%.02f", avail_in_GB);
        } catch(Exception e) {
        }
        return "-1";
    }

    /* This returns total memory in MB, read from /proc/meminfo */
    public static String getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8 * 1024);
            // The first line looks like "MemTotal: 3906800 kB", so index 1 holds the kB figure;
            // times 1024 gives bytes, and two divisions give MB, so 3906800 becomes 3815.23. An
            // empty file makes readLine return null, and the NullPointerException ends in "-1".
            float MB = Long.valueOf(reader.readLine().split("\\s+")[1]) * 1024L / 1024.0F / 1024.0F;
            return String.format(Locale.ENGLISH, "%.02f", MB);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on every path, and errors from close are ignored.
            if(null != reader) {
                try {
                    reader.close();
                } catch(Exception closeException) {
                }
            }
        }
        return "-1";
    }
}
