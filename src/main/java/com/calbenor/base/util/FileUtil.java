/*
 * Static helpers for local files: existence and size checks, recursive size and delete, stream
 * copies, text and bitmap writes, zip extraction, and object storage in the app cache folder. Most
 * methods that take String paths treat a null or empty path as absent and return false, 0, "" or
 * null instead of throwing. The File-based copy, writeString and unzip let IOException reach the
 * caller. Every stream is closed in a finally block through closeQuietly, so a close error never
 * replaces the method's own result or exception. saveInfo and readObject must be given the same
 * cache file name, and getFileNameFromUrl can derive that name from a url.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and directory helpers. Paths may be null; a null or missing path reads as "does not
 * exist".
 */
public class FileUtil {

    /**
     * Swallows both IOException and runtime exceptions from close and skips null, so it can run in
     * finally blocks without replacing an exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException ignore) {
            }
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    /**
     * True for folders as well as files, unlike isFileExist.
     */
    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean isPathExist(String path) {
        return exists(path);
    }

    /**
     * Only regular files count, so a folder path gives false.
     */
    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && isFileExist(new File(path));
    }

    public static boolean isFileExist(File file) {
        return file != null && file.isFile();
    }

    public static boolean isFileExists(String path) {
        return isFileExist(path);
    }

    /**
     * Also true for a null or empty path and for a folder.
     */
    public static boolean isFileMissing(String path) {
        return !isFileExist(path);
    }

    /**
     * A regular file that is not empty.
     */
    public static boolean isValidFile(String path) {
        return isValidFile(path, 1L);
    }

    /**
     * minLength is in bytes; e.g. a 0-byte file fails the one-argument form, which asks for at
     * least 1.
     */
    public static boolean isValidFile(String path, long minLength) {
        return isFileExist(path) && new File(path).length() >= minLength;
    }

    public static boolean isValidPath(String path) {
        return isValidFile(path);
    }

    /**
     * A missing file, a folder and a null path all give 0, so 0 cannot tell an empty file from an
     * absent one.
     */
    public static long getFileLength(String path) {
        return isFileExist(path) ? new File(path).length() : 0L;
    }

    /**
     * Total size of the files under the path, walking subfolders; a plain file gives its own size.
     */
    public static long getFolderSize(String path) {
        return TextUtils.isEmpty(path) ? 0L : getSize(new File(path));
    }

    /**
     * A missing path is neither a file nor listable, because listFiles returns null, so it adds 0;
     * an unreadable folder adds 0 the same way.
     */
    private static long getSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * E.g. 0 gives "0B", 1536 gives "1.50KB", 5242880 gives "5.00MB".
     */
    public static String formatFileSize(long size) {
        // Always two decimals, with the units stepping at powers of 1024; e.g. 1048575 stays in KB
        // and rounds to "1024.00KB". A negative size falls into the B branch, and GB is the
        // largest unit.
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static boolean makeDirs(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        // An existing folder counts as success, and mkdirs also creates missing parents; a path
        // held by a regular file gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean prepareDir(String path) {
        return makeDirs(path);
    }

    public static boolean delete(String path) {
        return deleteFile(path);
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * With deleteSelf false a folder is emptied but kept.
     */
    public static boolean deleteFile(File file, boolean deleteSelf) {
        // Nothing to delete reports false, so deleting a path that is already gone is not a
        // success.
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = true;
        // Children go first because File.delete cannot remove a folder that still has entries.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are always removed themselves, whatever deleteSelf says. Because of
                    // &= the loop keeps going after a failed child, so as much as possible is
                    // removed, yet one failure makes the whole call false.
                    ok &= deleteFile(child, true);
                }
            }
        }
        if (deleteSelf) {
            ok &= file.delete();
        }
        return ok;
    }

    /**
     * Copies src over dst, making dst's folder first.
     */
    public static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, the
            // FileOutputStream below throws FileNotFoundException.
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // dst is truncated and overwritten, not appended to.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Flushing inside the try lets a write error surface as IOException, because the
            // closes in finally drop their errors.
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Returns whether the copy succeeded instead of throwing.
     */
    public static boolean copy(String srcPath, String dstPath) {
        // A missing source or a failed write is printed and turned into false instead of an
        // exception.
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
            return false;
        }
        try {
            copy(new File(srcPath), new File(dstPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        copy(src, dst);
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        return copy(srcPath, dstPath);
    }

    public static boolean copyFileByPath(String srcPath, String dstPath) {
        return copy(srcPath, dstPath);
    }

    /**
     * Writes the text as UTF-8 into dir/fileName, replacing the file.
     */
    public static void writeString(String content, String dir, String fileName) throws IOException {
        // The result is ignored; if the folder cannot be made, opening the file below throws
        // FileNotFoundException to the caller.
        makeDirs(dir);
        Writer writer = null;
        try {
            // The file is truncated first, and null content leaves it empty.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
            writer.write(content == null ? "" : content);
        } finally {
            closeQuietly(writer);
        }
    }

    public static boolean saveBitmap(Bitmap.CompressFormat format, int quality, Bitmap bitmap, String path) {
        // quality is handed straight to Bitmap.compress; lossless formats such as PNG do not use
        // it.
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            // The compress result is returned; the buffered stream is then flushed and closed in
            // finally.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Extracts every entry of the zip into destDir.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        // destDir and its parents are created first; a missing zipPath makes the FileInputStream
        // throw FileNotFoundException.
        dest.mkdirs();
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            // The canonical form resolves ".." and symbolic links, so the prefix test below
            // compares real locations.
            String destPath = dest.getCanonicalPath();
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                String outPath = out.getCanonicalPath();
                // E.g. with destDir /data/x, an entry "../y" resolves to /data/y and throws.
                // Adding the separator makes a sibling such as /data/xy fail too, where a bare
                // startsWith("/data/x") would accept it.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may come before its folder's entry, or without one, so the file's
                // folder is made here.
                out.getParentFile().mkdirs();
                // A file already there with the same name is overwritten.
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop copies one entry.
                    while ((read = zip.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    closeQuietly(os);
                }
            }
        } finally {
            closeQuietly(zip);
        }
    }

    /**
     * The last path segment of the url, without its query; saveInfo and readObject use it as the
     * cache file name, so both sides agree on one url.
     */
    public static String getFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // E.g. a url ending in /img/b.png?x=1 gives "b.png", because the parsed path leaves the
        // query out.
        String name = Uri.parse(url).getLastPathSegment();
        // A url with no path segment, such as a bare host, falls back to its decimal hashCode,
        // which may be negative. The same url therefore always yields the same name.
        return TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name;
    }

    public static String getCacheFileName(String url) {
        return getFileNameFromUrl(url);
    }

    /**
     * Serializes the object into a file of the app cache folder.
     */
    public static boolean saveInfo(Context context, String fileName, Serializable object) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return false;
        }
        ObjectOutputStream out = null;
        try {
            // An existing file is replaced. An object graph with a part that cannot be serialized
            // fails with NotSerializableException, an IOException, and gives false.
            out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), fileName)));
            out.writeObject(object);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The object saveInfo stored under this name, or null.
     */
    public static Object readObject(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(context.getCacheDir(), fileName);
        // A missing file gives null without printing anything.
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }
}
