/*
 * Finds an image URL's file in the "image_manager_disk_cache" directory under the app cache dir
 * and decodes it into a Bitmap, without going through a Glide request. loadBitmap sends asset URLs
 * to the asset loader and all others through getCachedFile. getCachedFile builds a safe key from a
 * DataCacheKey of the URL with an empty signature, then opens the disk journal, reads the entry
 * and closes the journal again. The cache directory is worked out once and then shared by all
 * later calls.
 */
package com.calbenor.base.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.calbenor.base.util.BitmapUtils;

import java.io.File;

/**
 * <p>
 * 请谨慎使用本类，本类是用于非常特殊的情况判断Glide中的磁盘缓存中是否存在
 * </p>
 */
public class ImageDiskCache {

    private static File diskCacheDir;

    public static Bitmap loadBitmap(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            if (url.startsWith("file:///android_asset/")) {
                return BitmapUtils.loadAssetBitmap(url.replace("file:///android_asset/", ""));
            } else {
                File file = getCachedFile(context, url);
                // A null file means no entry; exists() also covers a file that was removed after
                // the lookup.
                if (file != null && file.exists()) {
                    return BitmapUtils.loadFileBitmap(file);
                } else {
                    return null;
                }
            }
        }
    }

    public static File getCachedFile(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            try {
                // Lazy set-up under the class lock so concurrent first calls agree on one
                // directory; it is taken from the first context passed in.
                synchronized (ImageDiskCache.class) {
                    if (diskCacheDir == null) {
                        diskCacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
                    }
                }
                // Opened per lookup so entries Glide wrote since are seen, and closed to release
                // the journal. Version 1 with one value per entry, as Glide's own cache.
                DiskLruCache diskCache = DiskLruCache.open(diskCacheDir, 1, 1, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
                try {
                    DiskLruCache.Value value = diskCache.get(new SafeKeyGenerator().getSafeKey(
                            new DataCacheKey(new GlideUrl(url), EmptySignature.obtain())));
                    // Index 0 because the cache is opened with one value per entry.
                    return value == null ? null : value.getFile(0);
                } finally {
                    diskCache.close();
                }
            } catch (Exception e) {
                // Any failure while opening or reading the cache is reported as a miss by
                // returning null.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
