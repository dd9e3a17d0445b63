/*
 * Draws a mask over a view's area: either a color-filled rectangle with its own radius per corner,
 * or a bitmap resource scaled to the view. initMask must run first, since it reads the styled
 * attributes and creates the paint, rects and path the other methods use. onSizeChanged records
 * the size and, for bitmap masks, loads the source once and rebuilds the sized mask; onDraw then
 * paints from that state. Decoded source bitmaps are shared between instances through a static map
 * of weak references.
 */
package com.calbenor.android.ui.widgets.maskview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.calbenor.base.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import video.alibaba.mage.show.tube.R;

/**
 * Shape Mask
 */
public class ShapeMask implements IMask {

    /**
     * Keyed by String.valueOf(resource id). Weak references let a bitmap be collected once nothing
     * holds it, so a hit may return null and the bitmap is then decoded again.
     */
    private static Map<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();

    private float topLeftRadius;

    private float bottomLeftRadius;

    private float topRightRadius;

    private float bottomRightRadius;

    private float radius;

    @DrawableRes
    private int maskResId;

    private float alpha = 100;

    private int color = 0x80000000;

    /**
     * Set only by onSizeChanged, so width and height stay 0 until the first layout.
     */
    private int width;

    private int height;

    private Bitmap sourceBitmap;

    private Bitmap maskBitmap;

    private int maskType;

    private Rect srcRect;

    private RectF destRect;

    private Paint paint;

    private Path path;

    @Override
    public void initMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        try {
            // The indices below are positions in R.styleable.MaskView and must stay in step with
            // its attribute order.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaskView);
            if (typedArray != null) {
                topLeftRadius =
                        typedArray.getDimensionPixelSize(1, 0);
                bottomLeftRadius = typedArray.getDimensionPixelSize(
                        0, 0);
                topRightRadius = typedArray.getDimensionPixelSize(
                        8, 0);
                bottomRightRadius = typedArray.getDimensionPixelSize(
                        7, 0);
                // Index 6 overrides all four corner radii when set. It is also the only source of
                // radius, which the bitmap mask uses; without it, radius stays 0.
                if (typedArray.hasValue(6)) {
                    radius = typedArray.getDimensionPixelSize(6, 0);
                    topLeftRadius = radius;
                    bottomLeftRadius = radius;
                    topRightRadius = radius;
                    bottomRightRadius = radius;
                }

                // Only one of color or resource id is read; the other keeps its default.
                maskType = typedArray.getInt(5, MASK_TYPE_COLOR);
                if (maskType == MASK_TYPE_COLOR) {
                    color = typedArray.getColor(4, color);
                } else {
                    maskResId = typedArray.getResourceId(3, 0);
                }
                alpha = typedArray.getFloat(2, alpha);
                typedArray.recycle();
            }
        } catch (Exception e) {

        }

        // Created outside the try so that a failed attribute read still leaves the paint, rects
        // and path that onDraw needs.
        paint = new Paint();
        paint.setAntiAlias(true);
        // Example: alpha 0.5 gives setAlpha((int) 127.5) = 127. The default 100 skips this step.
        if (alpha < 100 && alpha >= 0) {
            paint.setAlpha((int) (alpha * 255));
        }

        srcRect = new Rect();
        destRect = new RectF();
        path = new Path();
    }

    @Override
    public void onSizeChanged(Resources resources, int w, int h, int oldw, int oldh) {
        // Does nothing unless the size really changed; width and height start at 0.
        if (width != w || height != h) {
            width = w;
            height = h;
            if (maskType == MASK_TYPE_BITMAP && maskResId != 0) {
                try {
                    // The source is resolved once per instance: the cache is checked first, and
                    // the resource is decoded if the cached bitmap is gone or recycled.
                    if (sourceBitmap == null) {
                        String key = String.valueOf(maskResId);
                        WeakReference<Bitmap> bitmapWeakReference = bitmapCache.get(key);
                        if (bitmapWeakReference != null) {
                            sourceBitmap = bitmapWeakReference.get();
                        }
                        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                            // An OutOfMemoryError leaves sourceBitmap null, so maskBitmap is
                            // cleared below and nothing is drawn.
                            try {
                                sourceBitmap =
                                        BitmapFactory.decodeResource(resources, maskResId);
                                bitmapCache.put(key, new WeakReference<>(sourceBitmap));
                            } catch (OutOfMemoryError e) {
                            }
                        }
                    }

                    if (sourceBitmap == null) {
                        maskBitmap = null;
                    } else {
                        // Passes only the single radius field, cast to int, not the per-corner
                        // radii.
                        Bitmap roundBitmap = BitmapUtils.roundCorners(sourceBitmap, w, h, (int) radius, 15);
                        // srcRect spans the whole result and destRect the whole view, so
                        // drawBitmap scales the result to fit whatever size is returned.
                        srcRect.set(0, 0, roundBitmap.getWidth(), roundBitmap.getHeight());
                        destRect.set(0, 0, w, h);
                        // The previous sized mask is recycled before the new one replaces it.
                        if (maskBitmap != null && !maskBitmap.isRecycled()) {
                            try {
                                maskBitmap.recycle();
                                maskBitmap = null;
                            } catch (Exception e) {

                            }
                        }
                        maskBitmap = roundBitmap;
                    }

                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (maskType == MASK_TYPE_BITMAP) {
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                canvas.drawBitmap(maskBitmap, srcRect, destRect, paint);
            }
        } else {
            // A color of 0 draws nothing. The path is rebuilt on every draw, clockwise from the
            // midpoint of the top edge. Each rounded corner draws a straight edge up to where its
            // arc begins, then a 90-degree arc inside a square of side 2r.
            if (color != 0) {
                paint.setColor(color);
                path.reset();
                path.moveTo(width / 2, 0);
                if (topRightRadius > 0) {
                    path.lineTo(width - topRightRadius, 0);
                    // Example: with width 200 and topRightRadius 20, the line goes to (180, 0),
                    // then the arc runs in the oval (160, 0, 200, 40) from -90 degrees to 0
                    // degrees, ending at (200, 20).
                    path.arcTo(new RectF(width - topRightRadius * 2, 0, width, topRightRadius * 2),
                            -90,
                            90);
                } else {
                    path.lineTo(width, 0);
                }

                if (bottomRightRadius > 0) {
                    path.lineTo(width, height - bottomRightRadius);
                    path.arcTo(new RectF(width - bottomRightRadius *
                                            2, height - bottomRightRadius * 2, width, height),
                            0, 90);
                } else {
                    path.lineTo(width, height);
                }

                if (bottomLeftRadius > 0) {
                    path.lineTo(bottomLeftRadius, height);
                    path.arcTo(
                            new RectF(0, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height),
                            90,
                            90);
                } else {
                    path.lineTo(0, height);
                }

                if (topLeftRadius > 0) {
                    path.lineTo(0, topLeftRadius * 2);
                    path.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2),
                            180,
                            90);
                } else {
                    path.lineTo(0, 0);
                }
                // close() joins the end of the top-left arc back to the start at the top midpoint.
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }
}
