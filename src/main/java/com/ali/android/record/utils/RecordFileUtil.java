/*
 * Creates timestamped media files in the app's video directory and deletes app storage directories
 * along with everything in them. The clear methods map to directories by their code, not their
 * names: clearOutputDir removes the video directory, clearCacheDir the audio one and clearTempDir
 * the image one.
 */
package com.ali.android.record.utils;

import android.content.Context;

import com.calbenor.base.common.AppStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordFileUtil {

    public static File createVideoFile(Context context) {
        return createMediaFile(context, AppStorage.getInstance().getVideoDir().getAbsolutePath(),
                2);
    }

    /**
     * type 1 gives .aac, 2 gives .mp4 and 3 gives .jpg; any other value returns null.
     */
    private static File createMediaFile(Context context, String path, int type) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.CHINA);
        // Names are the second-resolution timestamp plus the current millisecond remainder, 0 to
        // 999 without zero padding, so a millisecond value ending in 042 adds "_42"; two files
        // made in the same second clash only if their remainders match.
        String fileName = sdf.format(new Date()) + "_"
                + System.currentTimeMillis() % 1000;
        File mediaFile = null;
        switch (type) {
            case 1:
                mediaFile = new File(dir, fileName + ".aac");
                break;
            case 2:
                mediaFile = new File(dir, fileName + ".mp4");
                break;
            case 3:
                mediaFile = new File(dir, fileName + ".jpg");
                break;
        }
        return mediaFile;
    }

    public static void clearOutputDir(Context context) {
        File dir = AppStorage.getInstance().getVideoDir();
        deleteRecursively(dir);
    }

    public static void clearCacheDir(Context context) {
        File dir = AppStorage.getInstance().getAudioDir();
        deleteRecursively(dir);
    }

    public static void clearTempDir(Context context) {
        File dir = AppStorage.getInstance().getImageDir();
        deleteRecursively(dir);
    }

    public static void clearAll(Context context) {
        clearOutputDir(context);
        clearCacheDir(context);
        clearTempDir(context);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; the directory itself is removed too, and a path that does not exist is left
     * alone.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (null == listFiles || listFiles.length == 0) {
                file.delete();
            } else {
                for (File temp : listFiles) {
                    deleteRecursively(temp);
                }
                file.delete();
            }
        }
    }

    public static void clearDefaultDir() {
        File dir = AppStorage.getInstance().getUploadDir();
        deleteRecursively(dir);
    }
}
