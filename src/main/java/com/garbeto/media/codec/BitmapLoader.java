/*
 * Static helpers for the module's files. loadBitmap decodes a bitmap from the assets. The create
 * methods make new, empty files in StorageConfig folders under the app's external files directory,
 * falling back to the internal files directory, or in the cache directory for scratch data.
 * deleteFile and moveFile act on existing paths. Failures are logged and returned as null or
 * false, and never thrown.
 */
package com.garbeto.media.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.garbeto.media.constant.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads filter bitmaps from the assets and creates, moves and deletes the module's working files
 * (clips, audio, caches) under the app's external files directory.
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";

    /**
     * path is relative to the assets, like FilterType paths. Returns null when it cannot be read.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        // A null context or a null or empty path gives null without opening the assets.
        if (context == null || path == null || path.isEmpty()) {
            return null;
        }
        InputStream input = null;
        try {
            input = context.getAssets().open(path);
            // decodeStream also returns null for data that is not an image, so null covers both
            // unreadable and undecodable files. The stream is closed in finally in every case.
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e(TAG, "load bitmap fail: " + path);
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * A read-only mount also reports false.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new, empty mp4 file for a recorded clip or a combined video; null when it cannot be made.
     */
    public static File createRecordFile(Context context) {
        // Put in the StorageConfig.videoPath folder below the root that createFile chooses.
        return createFile(context, StorageConfig.videoPath, "VID_", ".mp4");
    }

    /**
     * Uses the same .mp4 suffix as video, but a different folder and the prefix AUD_.
     */
    public static File createAudioFile(Context context) {
        return createFile(context, StorageConfig.audioPath, "AUD_", ".mp4");
    }

    /**
     * A scratch file in the cache directory, for intermediate PCM.
     */
    public static File createCacheFile(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Each call creates a new, distinct, empty file; nothing here deletes it later.
            return File.createTempFile("media_", ".tmp", context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * A new file for a clip copied in from elsewhere, such as a draft video.
     */
    public static File getTempFile(Context context) {
        // Uses the same folder and name pattern as createRecordFile, so these files look like
        // recorded clips.
        return createRecordFile(context);
    }

    private static File createFile(Context context, String folder, String prefix, String suffix) {
        if (context == null) {
            return null;
        }
        // getExternalFilesDir gives null when shared storage is unavailable, and the internal
        // files directory is used instead.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, folder);
        // An existing folder is reused. A folder that is missing and cannot be created gives null.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        try {
            // The name is the prefix, the current milliseconds, an underscore and createTempFile's
            // random part, so two calls in the same millisecond still get different files.
            return File.createTempFile(prefix + System.currentTimeMillis() + "_", suffix, dir);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // A null or empty path gives false without building a File.
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        // Returns false for null, for a missing file and when the delete fails.
        return file != null && file.exists() && file.delete();
    }

    /**
     * Renames source to target, copying and deleting when the rename fails (for example across
     * file systems).
     */
    public static boolean moveFile(File source, File target) {
        // Returns false without doing anything when either file is null or the source does not
        // exist.
        if (source == null || target == null || !source.exists()) {
            return false;
        }
        // A rename on the same file system moves the file without copying any bytes.
        if (source.renameTo(target)) {
            return true;
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            // FileOutputStream truncates an existing target, so any earlier content is replaced.
            output = new FileOutputStream(target);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // When the copy fails, false is returned and the source is kept.
            return false;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        // After a full copy the result is that of the delete, so false here means the target was
        // written but the source still exists.
        return source.delete();
    }

    /**
     * Errors on close are ignored, so they never hide the result of the operation.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
