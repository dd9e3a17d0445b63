/*
 * Process-wide map from string keys to bitmaps, each wrapped in a soft reference so the garbage
 * collector may reclaim it when memory runs low.
 */
package com.calbenor.android.ui.ugc;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static Map<String, SoftReference<Bitmap>> bitmapCache
            = new HashMap<String, SoftReference<Bitmap>>();

    public static void cacheBitmap(String key, Bitmap bm){

        bitmapCache.put(key, new SoftReference<Bitmap>(bm));
    }

    public static Bitmap getCachedBitmap(String key){

        SoftReference<Bitmap> softBm =  bitmapCache.get(key);

        if(softBm!=null){
            // Null here means the collector has already cleared the bitmap, so a key that was
            // cached can still miss.
            return softBm.get();
        }

        return null;
    }
}
