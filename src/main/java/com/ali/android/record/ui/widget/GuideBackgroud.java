/*
 * Draws the filled shape of a guide bubble: a rounded rectangle with a small triangular arrow
 * sticking out of one side, all in one color. onLayout computes both pieces from the current view
 * size and arrow settings. It first insets the rectangle by the arrow's depth on the chosen side,
 * then stores the three arrow vertices in mVertexs. onDraw only turns that stored geometry into
 * one Path and fills it. Changes made through setArrowGravity or setArrowSize therefore appear
 * only after the next layout pass, while the radius and paint color are read at draw time.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ali.android.R;
import com.calbenor.base.util.ScreenUtils;

import java.lang.reflect.Array;

public class GuideBackgroud extends View {

    /**
     * Side of the box the arrow points out from; the rectangle is inset by the arrow's depth on
     * that side.
     */
    public enum POS {
        TOP, //pointer at top
        BOTTOM, //pointer at bottom
        LEFT, //pointer at left
        RIGHT //point at right
    }

    /**
     * Where along that side the arrow sits; START and END are measured from an edge plus mShift,
     * while CENTER ignores mShift.
     */
    public enum ALIGN {
        START, //pointer at left if pos=TOP/BOTTOM , or at top if pos=LEFT/RIGHT
        CENTER, //pointer at center
        END //pointer at right if pos=TOP/BOTTOM , or at bottom if pos=LEFT/RIGHT
    }

    private POS mArrowPos = POS.TOP;
    private ALIGN mArrowAlign = ALIGN.CENTER;
    private int mArrowWidth; //in px
    private int mArrowHeight; //in px
    private int mSolidColor;
    private float mRadius;
    /**
     * Distance from the START or END edge to the near end of the arrow's base; it is not used for
     * CENTER.
     */
    private int mShift; //arrow need to shift in px

    Paint mPaint;
    RectF mRectF;
    Path mPath;
    /**
     * Arrow triangle as int[3][2]: row 0 is the tip and rows 1 and 2 are the two base ends; column
     * 0 is x and column 1 is y, in view pixels.
     */
    int[][] mVertexs;

    public GuideBackgroud(Context context) {
        super(context);
        init();
    }

    public GuideBackgroud(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideBackgroud(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // For TOP and BOTTOM the width is the base length and the height is the depth; for LEFT
        // and RIGHT the two roles swap, as calculateRoundRect and calculateIndicator show.
        mArrowWidth = ScreenUtils.dpToPx(12f);
        mArrowHeight = ScreenUtils.dpToPx(6f);
        mRadius = ScreenUtils.dpToPx(8f);
        mSolidColor = getContext().getResources().getColor(R.color.app_red);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPaint.setColor(mSolidColor);
        mRectF = new RectF();
        mPath = new Path();
        int[] dimensions = {3, 2};
        // Builds the same array as new int[3][2]; every cell starts at 0, so before the first
        // layout the arrow collapses to the origin.
        mVertexs = (int[][]) Array.newInstance(int.class, dimensions);
    }

    /**
     * Updates the paint at once but does not invalidate, so the new color shows on the next draw.
     */
    public void setSolidColor(int color) {
        mSolidColor = color;
        if (mPaint != null) {
            mPaint.setColor(mSolidColor);
        }
    }


    /**
     * set arrow gravity
     *
     * @param pos          POS
     * @param arrowAlign   ALIGN
     * @param alignShiftPx arrow shift in px's unit
     */
    public void setArrowGravity(POS pos, ALIGN arrowAlign, int alignShiftPx) {
        // Only stored here; calculateIndicator reads these values at the next onLayout.
        mArrowPos = pos;
        mArrowAlign = arrowAlign;
        mShift = alignShiftPx;
    }

    /**
     * set the arrow size.
     *
     * @param width  in px
     * @param height in px
     */
    public void setArrowSize(int width, int height) {
        // Takes effect in the rectangle and vertices only at the next onLayout, since no
        // requestLayout is issued here.
        mArrowWidth = width;
        mArrowHeight = height;
    }

    public int getArrowWidth() {
        return mArrowWidth;
    }


    public int getArrowHeight() {
        return mArrowHeight;
    }


    public POS getArrowPos() {
        return mArrowPos;
    }


    public ALIGN getArrowAlign() {
        return mArrowAlign;
    }

    public int getShift() {
        return mShift;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Both computations read only the size and arrow fields, and both must have run before
        // onDraw reads mRectF and mVertexs.
        calculateRoundRect();
        calculateIndicator();
    }

    private void calculateRoundRect() {
        int l, t, r, b;
        l = t = b = r = 0;
        r = getWidth();
        b = getHeight();
        // The inset equals the arrow's depth, mArrowWidth for LEFT/RIGHT and mArrowHeight for
        // TOP/BOTTOM, so the arrow fills exactly the strip left outside the rectangle.
        if (mArrowPos == POS.LEFT) {
            l = mArrowWidth;
        } else if (mArrowPos == POS.RIGHT) {
            r = getWidth() - mArrowWidth;
        } else if (mArrowPos == POS.TOP) {
            t = mArrowHeight;
        } else if (mArrowPos == POS.BOTTOM) {
            b = getHeight() - mArrowHeight;
        }
        mRectF.set(l, t, r, b);
    }

    private void calculateIndicator() {
        if (mArrowPos == POS.LEFT) {
            // For a side arrow the tip is on the outer edge and the base lies on the rectangle's
            // edge at x = mArrowWidth; the base spans mArrowHeight vertically, halved with integer
            // division, so an odd height of 7 gives a 6 px base.
            mVertexs[0][0] = 0; //the corner point
            mVertexs[1][0] = mArrowWidth;
            mVertexs[2][0] = mArrowWidth;
            if (mArrowAlign == ALIGN.CENTER) {
                mVertexs[0][1] = getHeight() / 2;
            } else if (mArrowAlign == ALIGN.START) {
                // START puts the top end of the base at mShift: with mShift 10 and height 6 the
                // tip is at y 13 and the base runs from 10 to 16.
                mVertexs[0][1] = mShift + mArrowHeight / 2;
            } else {
                // END mirrors START from the bottom edge: a 100 px tall view with mShift 10 and
                // height 6 puts the tip at y 100 - 10 - 3 = 87.
                mVertexs[0][1] = getHeight() - mShift - mArrowHeight / 2;
            }
            mVertexs[1][1] = mVertexs[0][1] - mArrowHeight / 2;
            mVertexs[2][1] = mVertexs[0][1] + mArrowHeight / 2;
        } else if (mArrowPos == POS.RIGHT) {
            mVertexs[0][0] = getWidth(); //the corner point
            mVertexs[1][0] = getWidth() - mArrowWidth;
            mVertexs[2][0] = getWidth() - mArrowWidth;
            if (mArrowAlign == ALIGN.CENTER) {
                mVertexs[0][1] = getHeight() / 2;
            } else if (mArrowAlign == ALIGN.START) {
                mVertexs[0][1] = mShift + mArrowHeight / 2;
            } else {
                mVertexs[0][1] = getHeight() - mShift - mArrowHeight / 2;
            }
            mVertexs[1][1] = mVertexs[0][1] - mArrowHeight / 2;
            mVertexs[2][1] = mVertexs[0][1] + mArrowHeight / 2;
        } else if (mArrowPos == POS.TOP) {
            mVertexs[0][1] = 0; //the corner point
            mVertexs[1][1] = mArrowHeight;
            mVertexs[2][1] = mArrowHeight;
            if (mArrowAlign == ALIGN.CENTER) {
                // Example for TOP and CENTER in a 200 px wide view with a 12x6 arrow: the tip is
                // at (100, 0) and the base ends are at (94, 6) and (106, 6), on the rectangle's
                // top edge.
                mVertexs[0][0] = getWidth() / 2;
            } else if (mArrowAlign == ALIGN.START) {
                mVertexs[0][0] = mShift + mArrowWidth / 2;
            } else {
                mVertexs[0][0] = getWidth() - mShift - mArrowWidth / 2;
            }
            mVertexs[1][0] = mVertexs[0][0] - mArrowWidth / 2;
            mVertexs[2][0] = mVertexs[0][0] + mArrowWidth / 2;
        } else if (mArrowPos == POS.BOTTOM) {
            mVertexs[0][1] = getHeight(); //the corner point
            mVertexs[1][1] = getHeight() - mArrowHeight;
            mVertexs[2][1] = getHeight() - mArrowHeight;
            if (mArrowAlign == ALIGN.CENTER) {
                mVertexs[0][0] = getWidth() / 2;
            } else if (mArrowAlign == ALIGN.START) {
                mVertexs[0][0] = mShift + mArrowWidth / 2;
            } else {
                mVertexs[0][0] = getWidth() - mShift - mArrowWidth / 2;
            }
            mVertexs[1][0] = mVertexs[0][0] - mArrowWidth / 2;
            mVertexs[2][0] = mVertexs[0][0] + mArrowWidth / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears any offscreen layer on every draw, so the fill renders without a separate buffer.
        setLayerType(View.LAYER_TYPE_NONE, null);
        // rebuild the shape from scratch on every draw
        mPath.reset();
        // The rectangle and the triangle are two subpaths of the same path, so one drawPath fills
        // both with mPaint.
        mPath.addRoundRect(mRectF, mRadius, mRadius, Path.Direction.CW);
        // The triangle is traced from one base end to the tip and on to the other base end, then
        // closed back to the start.
        mPath.moveTo(mVertexs[1][0], mVertexs[1][1]);
        mPath.lineTo(mVertexs[0][0], mVertexs[0][1]);
        mPath.lineTo(mVertexs[2][0], mVertexs[2][1]);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
