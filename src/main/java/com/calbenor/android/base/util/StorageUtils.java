/*
 * Reads free and total space of the internal data partition and of external storage, formats them
 * along with the size of the app's base directory, writes them to the debug log and reports them
 * asynchronously as a memory performance record. logStorageInfo does nothing without
 * read-external-storage permission and catches every failure, so a caller never sees an exception
 * from it.
 */
package com.calbenor.android.base.util;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 获取手机剩余资源目录
 * 手机硬盘空间大小
 */

public class StorageUtils {
    public static final String TAG = "g";

    /**
     * File.getFreeSpace and getTotalSpace return 0 when the path does not name a partition, so 0
     * can mean unknown as well as empty.
     */
    public static long getFreeDataSpace() {
        return Environment.getDataDirectory().getFreeSpace();
    }

    public static long getTotalDataSpace() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    /**
     * Any throwable gives 0 here, with the stack trace printed only in debug builds;
     * getTotalExternalSpace has no such guard and relies on its caller catching.
     */
    public static long getFreeExternalSpace() {
        try {
            return Environment.getExternalStorageDirectory().getFreeSpace();
        } catch (Throwable e) {
            if (AppHolder.isDebug()) e.printStackTrace();
            return 0;
        }
    }

    public static long getTotalExternalSpace() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public static void logStorageInfo() {
        if (!EasyPermissions.hasPermissions(AppHolder.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        try {
            // The start time lets the log show how long the size queries and the folder-size query
            // took, in milliseconds, alongside whether this ran on the main thread.
            long start = System.currentTimeMillis();

            String getPhoneStorageFreeSize = FileUtil.formatFileSize(StorageUtils.getFreeDataSpace());
            String getPhoneStorageTotalSize = FileUtil.formatFileSize(StorageUtils.getTotalDataSpace());
            String getSDCardFreeSize = FileUtil.formatFileSize(StorageUtils.getFreeExternalSpace());
            String getSDCardTotalSize = FileUtil.formatFileSize(StorageUtils.getTotalExternalSpace());
            String getVakaSize = FileUtil.formatFileSize(FileUtil.getFolderSize(AppStorage.getInstance()
                    .getBaseDir().getAbsolutePath()));

            DebugLog.debug(TAG, "getPhoneStorageFreeSize = " + getPhoneStorageFreeSize);
            DebugLog.debug(TAG, "getPhoneStorageTotalSize = " + getPhoneStorageTotalSize);
            DebugLog.debug(TAG, "getSDCardFreeSize = " + getSDCardFreeSize);
            DebugLog.debug(TAG, "getSDCardTotalSize = " + getSDCardTotalSize);
            DebugLog.debug(TAG, "getVakaSize = " + getVakaSize);
            DebugLog.debug(TAG, "isInMainThread = " + isMainThread());
            DebugLog.debug(TAG, "duration = " + (System.currentTimeMillis() - start));

            PerfLogInfo reportInfo = new PerfLogInfo();
            reportInfo.setType("memory");

            reportInfo.addParam("phone_storage_free", getPhoneStorageFreeSize);
            reportInfo.addParam("phone_storage_total", getPhoneStorageTotalSize);
            reportInfo.addParam("sd_card_free", getSDCardFreeSize);
            reportInfo.addParam("sd_card_total", getSDCardTotalSize);
            reportInfo.addParam("vaka_size", getVakaSize);
            LogDispatcher.logAsync(1, reportInfo);

        } catch (Throwable e) {
            // A failure at any step before logAsync is printed and no report is sent.
            e.printStackTrace();
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
