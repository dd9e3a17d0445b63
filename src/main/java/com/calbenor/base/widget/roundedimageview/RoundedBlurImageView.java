/*
 * Draws an image whose bottom strip is blurred. The untransformed bitmap is kept, and once a size
 * is known the region that center-crop scaling would show is cut out, its bottom fraction is
 * blurred and drawn back over that region, and it is optionally tinted with a mask color. Both
 * setImageBitmap and setImageDrawable pass their bitmap through transformBitmap. onLayout reruns
 * the transform from the kept source whenever the laid-out size changes, so the crop follows the
 * current size. Blur settings are read from XML attributes once, at construction.
 */
package com.calbenor.base.widget.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.calbenor.base.R;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.DrawableUtil;

public class RoundedBlurImageView extends RoundedCornerImageView {

    private static final int INVALID = Integer.MAX_VALUE;
    /**
     * ratio of blur image height and original image height
     */
    private float mBlurBottomHeightRatio;
    private int mBlurRadius;
    private float mBlurScale;
    /**
     * Size from the last layout pass, set in onLayout and used to work out the center-crop region.
     */
    private int mWidth = INVALID;
    private int mHeight = INVALID;
    private int mBlurMaskColor;
    /**
     * Untransformed source, so that a later re-layout transforms the original and not the already
     * blurred output.
     */
    private Bitmap mSrcBitmap;

    public RoundedBlurImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedBlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedBlurImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedBlurImageView, defStyleAttr, 0);
        // Ratio and scale are clamped to 0..1 and radius to 0..25. A ratio of 0 makes
        // transformBitmap hand back the source unchanged.
        mBlurBottomHeightRatio = Math.max(0, Math.min(1, array.getFloat(R.styleable.RoundedBlurImageView_blurBottomHeightRatio, 0.2f)));
        mBlurRadius = Math.max(0, Math.min(25, array.getInt(R.styleable.RoundedBlurImageView_blurRadius, 10)));
        mBlurScale = Math.max(0, Math.min(1, array.getFloat(R.styleable.RoundedBlurImageView_blurScale, 0.5f)));
        mBlurMaskColor = array.getColor(R.styleable.RoundedBlurImageView_blurMaskColor, 0);
    }

    private boolean isSizeValid() {
        return mWidth > 0 && mHeight > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int measuredW = right - left;
            int measuredH = bottom - top;
            // Only a change to a positive size reruns the transform; the same size would just
            // repeat the same blur.
            if ((measuredH != mHeight || measuredW != mWidth) && measuredW > 0 && measuredH > 0) {
                mHeight = measuredH;
                mWidth = measuredW;
                if (mSrcBitmap != null) {
                    setImageBitmap(mSrcBitmap);
                }
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap src) {
        if (src != null) {
            // The original is stored before transforming, so onLayout can start again from it.
            mSrcBitmap = src;
            if (isSizeValid()) {
                src = transformBitmap(src);
            }
        }
        super.setImageBitmap(src);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(drawable);
            return;
        }
        Bitmap bmp = null;
        if (drawable instanceof BitmapProvidingDrawable) {
            bmp = ((BitmapProvidingDrawable) drawable).getBitmap();
        } else {
            bmp = DrawableUtil.toBitmap(drawable);
        }
        // Drawables are reduced to a bitmap and stored like in setImageBitmap; if no bitmap can be
        // had, the original drawable is shown untouched.
        mSrcBitmap = bmp;
        Drawable result = isSizeValid() && bmp != null ? new BitmapDrawable(transformBitmap(bmp)) : drawable;
        super.setImageDrawable(result);
    }

    private Rect calcImageFitRectForCenterCrop(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        float scale;
        float dx = 0, dy = 0;
        int viewWidth = mWidth - getPaddingLeft() - getPaddingRight();
        int viewHeight = mHeight - getPaddingTop() - getPaddingBottom();
        // Compares the aspect ratios by cross-multiplying: a relatively wider source is fitted to
        // the view height and cut at the sides, otherwise it is fitted to the width and cut at top
        // and bottom.
        if (srcWidth * viewHeight > viewWidth * srcHeight) {
            scale = (float) viewHeight / (float) srcHeight;
            dx = (viewWidth - srcWidth * scale) * 0.5f;
        } else {
            scale = (float) viewWidth / (float) srcWidth;
            dy = (viewHeight - srcHeight * scale) * 0.5f;
        }
        // The offsets are mapped back to source pixels by dividing by scale. For example, a
        // 400x200 source in a 100x100 view gives scale 0.5 and dx -50, so the rect is
        // (100,0,300,200), the centre 200x200 square.
        int left = -Math.round(dx / scale);
        int top = -Math.round(dy / scale);
        int right = left + Math.round(viewWidth / scale);
        int bottom = top + Math.round(viewHeight / scale);
        return new Rect(left, top, right, bottom);
    }

    /**
     * The image might be scaled, return the rect before scaling.
     */
    private Rect calcImageFitRect(Bitmap src) {
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        switch (getScaleType()) {
            case CENTER_CROP:
                rect = calcImageFitRectForCenterCrop(src);
                break;
        }
        return rect;
    }

    private Bitmap transformBitmap(Bitmap src) {
        if (mBlurBottomHeightRatio <= 0) {
            return src;
        }
        Bitmap result = src;
        Bitmap croppedBitmap = null;
        Bitmap blurBitmap = null;
        try {
            Rect fitRect = calcImageFitRect(src);
            int fitWidth = fitRect.width();
            int fitHeight = fitRect.height();
            // For example, fitHeight 200 and ratio 0.2 give a 40-pixel strip taken from the last
            // 40 rows of the fit rect. A strip that rounds to 0 rows makes createBitmap throw, and
            // the catch then leaves result as src.
            int blurImageHeight = Math.round(fitHeight * mBlurBottomHeightRatio);
            croppedBitmap = Bitmap.createBitmap(src, fitRect.left, fitRect.top + fitHeight - blurImageHeight, fitWidth, blurImageHeight);
            blurBitmap = BitmapUtils.blur(getContext(), croppedBitmap, mBlurRadius, mBlurScale);

            Bitmap composed = Bitmap.createBitmap(src, fitRect.left, fitRect.top, fitWidth, fitHeight)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(composed);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The blurred bitmap may be downscaled by mBlurScale, so its full area is stretched
            // back over the strip.
            Rect srcRect = new Rect(0, 0, blurBitmap.getWidth(), blurBitmap.getHeight());
            Rect dstRect = new Rect(0, fitHeight - blurImageHeight, fitWidth, fitHeight);
            canvas.drawBitmap(blurBitmap, srcRect, dstRect, paint);
            if (mBlurMaskColor != 0) {
                paint.setColor(mBlurMaskColor);
                // The same paint, now carrying the mask color, fills the strip on top of the blur.
                canvas.drawRect(dstRect, paint);
            }
            // only hand out the composed bitmap once drawing has fully succeeded
            result = composed;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on success or failure and frees the temporary bitmaps, but never src, which is
            // still held in mSrcBitmap.
            if (croppedBitmap != null && croppedBitmap != src) {
                croppedBitmap.recycle();
            }
            if (blurBitmap != null && blurBitmap != src) {
                blurBitmap.recycle();
            }
        }
        return result;
    }
}
