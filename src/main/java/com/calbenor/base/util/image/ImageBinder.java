/*
 * Binds image URLs into ImageViews through Glide, and makes no request when the view has no
 * context or its activity is reported as not alive. load, and its alias bindImage, does a plain
 * load with a resource placeholder. The methods that return a Target all go through
 * loadWithListener. That method loads a Bitmap, uses the placeholder as the error image too, turns
 * off animation and passes a loaded bitmap to an optional ImageBindListener. The returned Target
 * lets callers clear the request later; it is null when the view was not alive.
 */
package com.calbenor.base.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.base.util.ActivityUtils;

public class ImageBinder {

    /**
     * Receives the decoded bitmap; it is called only on success, never when loading fails.
     */
    public interface ImageBindListener {

        void onImageReady(Bitmap bitmap);

    }

    public static void load(ImageView imageView, String imageUrl, @DrawableRes int placeholderResId) {
        // Returns quietly when the view is not alive, so the caller cannot tell that nothing was
        // requested.
        if (!isViewAlive(imageView)) {
            return;
        }

        Glide.with(imageView)
                .load(imageUrl)
                .apply(new RequestOptions().placeholder(placeholderResId))
                .into(imageView);
    }

    public static void bindImage(ImageView imageView, String imageUrl, @DrawableRes int placeholderResId) {
        load(imageView, imageUrl, placeholderResId);
    }

    public static Target<Bitmap> loadWithResPlaceholder(ImageView imageView, String imageUrl, @DrawableRes int placeholderResId) {
        // The drawable is resolved from the view's context here, before loadWithListener checks
        // the view, so imageView must not be null.
        Drawable placeholder = ContextCompat.getDrawable(imageView.getContext(), placeholderResId);
        return loadWithPlaceholder(imageView, imageUrl, placeholder);
    }

    public static Target<Bitmap> loadWithPlaceholder(ImageView imageView, String imageUrl, Drawable placeholder) {
        return loadWithListener(imageView, imageUrl, placeholder, null);
    }

    public static Target<Bitmap> bind(ImageView imageView, String imageUrl, Drawable placeholder) {
        return loadWithPlaceholder(imageView, imageUrl, placeholder);
    }

    public static Target<Bitmap> loadWithListener(ImageView imageView, String imageUrl, Drawable placeholder, final ImageBindListener listener) {
        if (!isViewAlive(imageView)) {
            return null;
        }

        RequestBuilder<Bitmap> requestBuilder = Glide.with(imageView)
                .asBitmap()
                .load(imageUrl)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder).dontAnimate());
        Target<Bitmap> bitmapTarget = requestBuilder
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide go on and show the error drawable, here the
                        // placeholder, on the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onImageReady(resource);
                        }
                        // Returning false means Glide still sets the bitmap into the ImageView
                        // after the listener has seen it.
                        return false;
                    }
                })
                .into(imageView);
        return bitmapTarget;
    }

    private static boolean isViewAlive(View view) {
        if (view == null || view.getContext() == null) {
            return false;
        }

        // Only activity contexts are checked; any other context counts as alive.
        if (view.getContext() instanceof Activity) {
            return ActivityUtils.isActivityAlive(view.getContext());
        } else {
            return true;
        }
    }

}
