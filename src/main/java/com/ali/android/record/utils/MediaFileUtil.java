/*
 * Copies a recorded file into the app's storage directory under a name with "vcache" replaced by
 * "mp4", and asks the system media scanner to index a file.
 */
package com.ali.android.record.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.io.IOException;

public class MediaFileUtil {

    /**
     * 前面vcache格式命名的视频文件复制一份出来，文件后缀名改为.mp4
     *
     * @param src 输入文件
     * @return 输出的文件
     */
    public static File convertToMp4(File src) {
        try {
            String name = src.getName();
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            // String.replace changes every occurrence, so "vcache_1.vcache" becomes "mp4_1.mp4",
            // and a name without "vcache" is copied unchanged.
            name = name.replace("vcache", "mp4");
            File parent = AppStorage.getInstance().getVakaDir();
            File dest = new File(parent, name);
            FileUtil.copyFile(src, dest);
            return dest;
        } catch (IOException e) {
        }
        // An IOException during the copy returns null, the same as an empty name.
        return null;
    }

    public static void scanMedia(Context context, File file) {
        try {
            // The scan runs asynchronously; its callback only logs, and any throwable is
            // swallowed.
            MediaScannerConnection.scanFile(context,
                    new String[] { file.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            DebugLog.info("onScanCompleted", "path: " + path + ", uri:" + uri);
                        }
                    });
        } catch (Throwable t) {
        }
    }
}
