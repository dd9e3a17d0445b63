/*
 * Keeps one sticker-layer bitmap in a static field, guarded by the class lock, so the edit and
 * post screens can hand it over.
 */
package com.ali.android.record.cache;

import android.graphics.Bitmap;

/**
 * Holds the snapshot of the sticker layer from the edit screen until the post screen has read it.
 */
public class RecordCacheManager {

    private static Bitmap pasterBitmap;

    /**
     * A new snapshot replaces and releases the one before.
     */
    public static synchronized void cacheBitmap(Bitmap bitmap) {
        // Passing the held bitmap again keeps it alive; only a different one triggers the recycle.
        if (pasterBitmap != null && pasterBitmap != bitmap) {
            pasterBitmap.recycle();
        }
        pasterBitmap = bitmap;
    }

    /**
     * Returns the held bitmap itself, so a later cacheBitmap or clear recycles what the caller
     * holds.
     */
    public static synchronized Bitmap getPasterBitmap() {
        return pasterBitmap;
    }

    public static synchronized void clear() {
        // Safe to call repeatedly, since a null field is skipped.
        if (pasterBitmap != null) {
            pasterBitmap.recycle();
            pasterBitmap = null;
        }
    }
}
