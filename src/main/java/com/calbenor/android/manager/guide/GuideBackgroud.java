/*
 * Draws a filled tooltip bubble: a rounded rectangle with a small triangular arrow sticking out of
 * one side. Callers choose the side, the position along it, the arrow size, the corner radius and
 * the color. onLayout turns the current size and those settings into a rectangle (mRectF) and
 * three triangle vertices (mVertexs), and onDraw joins them into one path filled with mPaint. The
 * geometry setters neither request a layout nor redraw, so their values only apply after the next
 * layout pass; the color is picked up on the next draw.
 */
package com.calbenor.android.manager.guide;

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

import com.calbenor.base.util.ScreenUtils;
import com.vaka.message.R;

public class GuideBackgroud extends View {
    private POS mArrowPos = POS.TOP;
    private ALIGN mArrowAlign = ALIGN.CENTER;
    private int mArrowWidth;
    private int mArrowHeight;
    private int mSolidColor;
    private float mRadius;
    /**
     * Distance from the start or end edge of the arrow's side to the arrow's near base corner. It
     * is ignored for ALIGN.CENTER.
     */
    private int mShift;
    Paint mPaint;
    /**
     * arrow tip, then the two base corners
     */
    int[][] mVertexs;
    Path mPath;
    RectF mRectF;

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
        // Defaults are a 12dp by 6dp arrow and 8dp corners, filled with the app_red color.
        mArrowWidth = ScreenUtils.dpToPx(12);
        mArrowHeight = ScreenUtils.dpToPx(6);
        mRadius = ScreenUtils.dpToPx(8);
        mSolidColor = getContext().getResources().getColor(R.color.app_red);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPaint.setColor(mSolidColor);

        mRectF = new RectF();
        mPath = new Path();
        mVertexs = new int[3][2];
    }

    public void setSolidColor(int solidColor) {
        this.mSolidColor = solidColor;
        // Takes effect on the next draw, since nothing here calls invalidate.
        if (mPaint != null) mPaint.setColor(this.mSolidColor);
    }

    public void setArrowGravity(POS arrowPos, ALIGN arrowAlign, int shift) {
        this.mArrowPos = arrowPos;
        this.mArrowAlign = arrowAlign;
        this.mShift = shift;
    }

    public void setArrowSize(int arrowWidth, int arrowHeight) {
        this.mArrowWidth = arrowWidth;
        this.mArrowHeight = arrowHeight;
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
        this.mRadius = radius;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        calculateRoundRect();
        calculateIndicator();
    }

    private void calculateRoundRect() {
        int left = 0;
        int right = getWidth();
        int top = 0;
        int bottom = getHeight();
        // The rectangle fills the view except for a strip on the arrow's side that is as deep as
        // the arrow: arrow width for LEFT and RIGHT, arrow height for TOP and BOTTOM. For example,
        // a 300x140 view with a TOP arrow 15 high gets the rect (0, 15, 300, 140).
        if (mArrowPos == POS.LEFT) left = mArrowWidth;
        else if (mArrowPos == POS.RIGHT) right = getWidth() - mArrowWidth;
        if (mArrowPos == POS.TOP) top = mArrowHeight;
        else if (mArrowPos == POS.BOTTOM) bottom = getHeight() - mArrowHeight;
        mRectF.set(left, top, right, bottom);
    }

    /**
     * calculate the shape of triangle
     */
    private void calculateIndicator() {
        // The tip (row 0) lies on the view edge and the base corners (rows 1 and 2) lie on the
        // rectangle edge. For LEFT and RIGHT, mArrowWidth is the depth and mArrowHeight spans the
        // base; for TOP and BOTTOM the two roles swap.
        if (mArrowPos == POS.LEFT) {
            mVertexs[0][0] = 0;
            mVertexs[1][0] = mArrowWidth;
            mVertexs[2][0] = mArrowWidth;
            // START measures mShift down from the top edge to the near base corner, and END
            // measures it up from the bottom edge.
            if (mArrowAlign == ALIGN.CENTER) mVertexs[0][1] = getHeight() / 2;
            else if (mArrowAlign == ALIGN.START) mVertexs[0][1] = mShift + mArrowHeight / 2;
            else mVertexs[0][1] = getHeight() - mShift - mArrowHeight / 2;
            mVertexs[1][1] = mVertexs[0][1] - mArrowHeight / 2;
            mVertexs[2][1] = mVertexs[0][1] + mArrowHeight / 2;
        } else if (mArrowPos == POS.RIGHT) {
            mVertexs[0][0] = getWidth();
            mVertexs[1][0] = getWidth() - mArrowWidth;
            mVertexs[2][0] = getWidth() - mArrowWidth;
            if (mArrowAlign == ALIGN.CENTER) mVertexs[0][1] = getHeight() / 2;
            else if (mArrowAlign == ALIGN.START) mVertexs[0][1] = mShift + mArrowHeight / 2;
            else mVertexs[0][1] = getHeight() - mShift - mArrowHeight / 2;
            mVertexs[1][1] = mVertexs[0][1] - mArrowHeight / 2;
            mVertexs[2][1] = mVertexs[0][1] + mArrowHeight / 2;
        } else if (mArrowPos == POS.TOP) {
            mVertexs[0][1] = 0;
            mVertexs[1][1] = mArrowHeight;
            mVertexs[2][1] = mArrowHeight;
            // START places the near base corner mShift from the left edge and END places it mShift
            // from the right edge. With width 300, mShift 20 and arrow width 30, START puts the
            // tip at x 35 with the base from 20 to 50, and END puts the tip at 265 with the base
            // from 250 to 280. Odd arrow sizes lose a pixel to integer halving.
            if (mArrowAlign == ALIGN.CENTER) mVertexs[0][0] = getWidth() / 2;
            else if (mArrowAlign == ALIGN.START) mVertexs[0][0] = mShift + mArrowWidth / 2;
            else mVertexs[0][0] = getWidth() - mShift - mArrowWidth / 2;
            mVertexs[1][0] = mVertexs[0][0] - mArrowWidth / 2;
            mVertexs[2][0] = mVertexs[0][0] + mArrowWidth / 2;
        } else if (mArrowPos == POS.BOTTOM) {
            mVertexs[0][1] = getHeight();
            mVertexs[1][1] = getHeight() - mArrowHeight;
            mVertexs[2][1] = getHeight() - mArrowHeight;
            if (mArrowAlign == ALIGN.CENTER) mVertexs[0][0] = getWidth() / 2;
            else if (mArrowAlign == ALIGN.START) mVertexs[0][0] = mShift + mArrowWidth / 2;
            else mVertexs[0][0] = getWidth() - mShift - mArrowWidth / 2;
            mVertexs[1][0] = mVertexs[0][0] - mArrowWidth / 2;
            mVertexs[2][0] = mVertexs[0][0] + mArrowWidth / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.setLayerType(View.LAYER_TYPE_NONE, null);
        // The path object is reused, so it is cleared before each rebuild.
        mPath.reset();
        mPath.addRoundRect(mRectF, mRadius, mRadius, Path.Direction.CW);
        // The triangle is added as a second closed subpath. Its base lies on the rectangle's edge,
        // so filling both with the same paint shows a single shape.
        mPath.moveTo(mVertexs[1][0], mVertexs[1][1]);
        mPath.lineTo(mVertexs[0][0], mVertexs[0][1]);
        mPath.lineTo(mVertexs[2][0], mVertexs[2][1]);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Side of the bubble that the arrow points out of.
     */
    public enum POS {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
    }

    /**
     * Where the arrow sits along its side. START and END are measured from the left or top edge
     * and from the right or bottom edge, in absolute coordinates.
     */
    public enum ALIGN {
        START,
        CENTER,
        END,
    }
}
