/*
 * Draws a row of small dots, one per page, with the dot for the current position in solid white
 * and the rest in translucent white. setCount changes how many dots there are and asks for a new
 * layout, since the width depends on the count; setPosition only moves the highlight and asks for
 * a redraw. When right-to-left layout is active, the highlight is mirrored so that position 0 is
 * the rightmost dot. With zero or one page nothing is drawn and default measuring is used.
 */
package com.calbenor.android.ui.widgets.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

public class BannerViewIndicator extends View {


    int mCount;
    int position;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int mRadius;
    int mSpace;

    public BannerViewIndicator(Context context) {
        super(context);
        init();
    }

    public BannerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRadius = ScreenUtils.dpToPx(2.5f);
        // mSpace is the step from one dot's left edge to the next: a 6dp gap plus one dot
        // diameter.
        mSpace = ScreenUtils.dpToPx(6.0f) + mRadius * 2;
    }


    public void setCount(int count) {
        this.mCount = count;
        requestLayout();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page or none needs no indicator.
        if (mCount <= 1) {
            return;
        }

        boolean mIsRtl = ActivityUtils.isRtl();
        if (mIsRtl) {
            for (int i =0; i < mCount; i++) {
                // In right-to-left mode the dots are still drawn left to right, so position is
                // matched against the mirrored index; with mCount 4, position 0 lights the dot at
                // i = 3.
                if (position == mCount - 1 - i) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                    // Every dot is drawn at the same local point, and shifting the canvas by one
                    // step places the next dot to its right.
                    canvas.translate(mSpace, 0);
                }else {
                    mPaint.setColor(Color.parseColor("#80ffffff"));
                    canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                    canvas.translate(mSpace, 0);
                }
            }
        } else {
            for (int i =0; i < mCount; i++) {
                if (position == i) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                    canvas.translate(mSpace, 0);
                }else {
                    mPaint.setColor(Color.parseColor("#80ffffff"));
                    canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
                    canvas.translate(mSpace, 0);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCount <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // For example, with a radius of 5px, an mSpace of 20px and 3 dots, this gives a width
            // of 5*2*3 + 20*2 = 70 and a height of 10.
            int w = mRadius * 2 * mCount + mSpace * (mCount -1);
            int h = mRadius * 2;
            setMeasuredDimension(w, h);
        }
    }
}
