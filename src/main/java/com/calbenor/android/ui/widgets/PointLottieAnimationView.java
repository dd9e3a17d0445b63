/*
 * A Lottie animation view that can draw a filled dot near its top-right corner over the animation,
 * as a badge. Margins, radius, color and visibility come from styled attributes, the paint is
 * built once in the constructor, and setShowRedPoint toggles the dot and redraws.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.calbenor.base.util.ScreenUtils;

import video.alibaba.mage.show.tube.R;

public class PointLottieAnimationView extends LottieAnimationView {

    public static final int DEFAULT_MARGIN_TOP_DP = 3;
    public static final int DEFAULT_MARGIN_END_DP = 3;
    public static final int DEFAULT_RADIUS_DP = 3;
    private int mColor;
    private int mPointRadius, mPointMarginTop, mPointMarginEnd;
    private boolean mShowPoint;
    private Paint mPaint;

    public PointLottieAnimationView(Context context) {
        this(context, null);
    }

    public PointLottieAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PointLottieAnimationView, defStyleAttr, 0);
        // Read as plain integers, so any value given in XML is used as raw pixels; only the
        // defaults convert 3 dp.
        mPointMarginTop = ta.getInt(2, ScreenUtils.dpToPx(3.0F));
        mPointMarginEnd = ta.getInt(1, ScreenUtils.dpToPx(3.0F));
        mPointRadius = ta.getInt(3, ScreenUtils.dpToPx(3.0F));
        mColor = ta.getColor(0, ContextCompat.getColor(context, com.vaka.message.R.color.app_red));
        mShowPoint = ta.getBoolean(4, false);

        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowPoint) {
            // The margins place the circle's center, not its edge: with width 100, end margin 9
            // and radius 9, the center is at x 91 and the dot reaches the right edge.
            canvas.drawCircle(getWidth() - mPointMarginEnd,
                    mPointMarginTop, mPointRadius, mPaint);
        }
    }

    /**
     * invalidate is needed so that onDraw runs again and the dot appears or disappears.
     */
    public void setShowRedPoint(boolean show) {
        mShowPoint = show;
        invalidate();
    }
}
