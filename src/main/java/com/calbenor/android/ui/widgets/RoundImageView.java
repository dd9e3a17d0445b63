/*
 * Draws the ImageView's normal content clipped to a rounded rectangle with a separate radius for
 * each corner. The constructor reads the corner radii from styled attributes. onDraw renders the
 * content into an offscreen bitmap and composites it with SRC_IN over a mask bitmap built by
 * makeRoundRectFrame. Both bitmaps live in fields and are rebuilt only when the view size changes.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.Locale;

import video.alibaba.mage.show.tube.R;

public class RoundImageView extends ImageView {

    private static final int DEFAULT_CORNER_RADIUS = 6;

    private int mRadius = DEFAULT_CORNER_RADIUS;

    private Path mPath = new Path();

    private RectF mRectF = new RectF();

    private Bitmap mBitmapOriginal;

    private Bitmap mBitmapFrame;

    private Xfermode mXfermode;

    private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mBgColor;

    /**
     * Eight values in the order Path.addRoundRect expects: an x and y radius for top-left,
     * top-right, bottom-right and bottom-left, with both values of a pair equal.
     */
    private float[] radii;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                .RoundImageView, defStyle, 0);

        // Each corner below falls back to this base radius, so with no attributes every corner
        // gets 6 dp converted to pixels.
        mRadius = a.getDimensionPixelSize(2, ScreenUtils
                .dpToPx(DEFAULT_CORNER_RADIUS));

        int leftTop = a.getDimensionPixelSize(5, mRadius);
        int rightTop = a.getDimensionPixelSize(4, mRadius);
        int rightBottom = a.getDimensionPixelSize(1, mRadius);
        int leftBottom = a.getDimensionPixelSize(0, mRadius);
        // In RTL layouts the two top corner values trade places; otherwise the two bottom values
        // do.
        if (ActivityUtils.isRtl()) {
            int temp = leftTop;
            leftTop = rightTop;
            rightTop = temp;
        } else {
            int temp = leftBottom;
            leftBottom = rightBottom;
            rightBottom = temp;
        }

        this.radii = new float[]{leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom};

        mBgColor = a.getColor(3, 0x0000);
        a.recycle();

        // SRC_IN keeps source pixels only where the destination has alpha, so the frame bitmap
        // acts as a mask in onDraw.
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 17) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        DebugLog.debug("RoundImageView", String.format(Locale.ENGLISH, "(%d,%d)", width, height));
        // Bitmap.createBitmap rejects zero dimensions, so a zero-sized view falls back to plain
        // ImageView drawing.
        if (width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }

        // Both bitmaps are built for the current non-zero size and reused until the size changes.
        if (null == mBitmapOriginal || mBitmapOriginal.getWidth() != width
                || mBitmapOriginal.getHeight() != height) {
            mBitmapOriginal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // The bitmap is reused, so without clearing, the previous frame's pixels would show
        // through transparent parts of the new content.
        mBitmapOriginal.eraseColor(Color.TRANSPARENT);
        super.onDraw(new Canvas(mBitmapOriginal));

        if (null == mBitmapFrame || mBitmapFrame.getWidth() != width
                || mBitmapFrame.getHeight() != height) {
            mBitmapFrame = makeRoundRectFrame(width, height);
        }

        // Draw the rounded frame, then the content clipped to it via SRC_IN.
        int layer = canvas.saveLayer(0, 0, width, height,
                null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(mBitmapFrame, 0, 0, mBitmapPaint);
        mBitmapPaint.setXfermode(mXfermode);
        canvas.drawBitmap(mBitmapOriginal, 0, 0, mBitmapPaint);
        // The paint is shared, so the mode is reset before the frame is drawn on the next pass.
        mBitmapPaint.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    protected float getRoundRadius() {
        return mRadius;
    }

    private Bitmap makeRoundRectFrame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mPath.reset();
        mRectF.set(0, 0, width, height);
        mPath.addRoundRect(mRectF, this.radii, Path.Direction.CCW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only this colour's alpha matters: SRC_IN keeps the content's colours, so no green
        // reaches the screen.
        paint.setColor(Color.GREEN);
        canvas.drawPath(mPath, paint);
        return bitmap;
    }

}
