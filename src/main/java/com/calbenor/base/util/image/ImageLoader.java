/*
 * Glide helpers bound to the application context for loading bitmaps with no view. requestBitmap
 * builds a bitmap request, load and loadWithCallback preload it with an optional listener, and
 * cancel clears a target. The default transition options cross-fade over 200 ms. Because requests
 * use the application context, an activity's lifecycle does not stop them.
 */
package com.calbenor.base.util.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.base.app.AppHolder;

public class ImageLoader {

    public static RequestBuilder<Bitmap> requestBitmap(String imageUrl) {
        return Glide.with(AppHolder.getContext())
                .asBitmap()
                .load(imageUrl);
    }

    public static void load(String imageUrl) {
        loadWithCallback(imageUrl, null);
    }

    public static void loadWithCallback(String imageUrl, RequestListener<Bitmap> requestListener) {
        requestBitmap(imageUrl)
                .listener(requestListener)
                .preload();
    }

    public static void cancel(Target<Bitmap> target) {
        if (target != null) {
            // Null targets are ignored; others are cleared through the application-context request
            // manager.
            Glide.with(AppHolder.getContext()).clear(target);
        }
    }

    public static BitmapTransitionOptions getDefaultOptions() {
        return BitmapTransitionOptions.withCrossFade(200);
    }

    public static BitmapTransitionOptions defaultOptions() {
        return getDefaultOptions();
    }

}
