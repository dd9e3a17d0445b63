/*
 * Gives out the bitmap the drawable draws, so the pixels can be reworked.
 */
package com.calbenor.base.widget.roundedimageview;

import android.graphics.Bitmap;

/**
 * A drawable that can hand out the bitmap it draws, so views can transform the original pixels.
 */
public interface BitmapProvidingDrawable {
    Bitmap getBitmap();
}
