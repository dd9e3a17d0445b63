/*
 * Draws an optional red dot over an AppCompatImageView's image: setShowRedPoint stores the flag
 * and forces a redraw, and onDraw paints the dot after the image so it lands on top.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.calbenor.base.util.ScreenUtils;

/**
 * Image button that can draw a small red dot at its top-right corner, over the image, to flag
 * something new behind it.
 */
public class RedPointImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius: 3dp, turned into pixels once when the view is created.
     */
    private final int pointRadius = ScreenUtils.dpToPx(3f);
    private boolean showRedPoint;

    public RedPointImageView(Context context) {
        this(context, null);
    }

    public RedPointImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RedPointImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is set once here, and every draw reuses this one Paint.
        paint.setColor(getResources().getColor(com.vaka.message.R.color.app_red));
    }

    /**
     * Redraws at once so the dot appears or goes away immediately.
     */
    public void setShowRedPoint(boolean show) {
        showRedPoint = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRedPoint) {
            // The centre is one radius in from the padded top-right corner. For example, width 48,
            // right padding 4, top padding 4 and radius 6 put it at x 38, y 10.
            canvas.drawCircle(getWidth() - getPaddingRight() - pointRadius,
                    getPaddingTop() + pointRadius, pointRadius, paint);
        }
    }
}
