/*
 * A TextView that draws its text with a horizontal two-color gradient spanning the view's width.
 * Three color pairs (normal, pressed and selected) come from styled attributes. mCurStartColor and
 * mCurEndColor hold the pair that onDraw uses, and setSelected, setActive and setNormalColor
 * switch that pair. onDraw replaces the normal text rendering and centres the text bounds in the
 * view.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import video.alibaba.mage.show.tube.R;

public class GradientColorTextView extends TextView {

    private int mViewWidth = 0;
    private Paint mPaint;
    private LinearGradient mLinearGradient;
    private Rect mTextBound = new Rect();
    private boolean isActive = true;

    private int mNormalStartColor;
    private int mNormalEndColor;

    private int mPressedStartColor;
    private int mPressedEndColor;

    private int mSelectStartColor;
    private int mSelectEndColor;

    private int mCurStartColor;
    private int mCurEndColor;

    public GradientColorTextView(Context context) {
        this(context, null, 0);
    }

    public GradientColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientColorTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            // Attribute indices map in pairs: 1 and 0 are the normal start and end, 3 and 2
            // pressed, and 5 and 4 selected. Any exception leaves the colors not yet read at 0.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientColorTextView, defStyleAttr, 0);
            mNormalStartColor = typedArray.getColor(1, getResources().getColor(com.vaka.message.R.color.app_black));
            mNormalEndColor = typedArray.getColor(0, getResources().getColor(com.vaka.message.R.color.app_black));
            mPressedStartColor = typedArray.getColor(3, getResources().getColor(com.alibaba.vaka.video.R.color.app_orange_start));
            mPressedEndColor = typedArray.getColor(2, getResources().getColor(com.alibaba.vaka.video.R.color.app_orange_end));
            mSelectStartColor = typedArray.getColor(5, getResources().getColor(com.alibaba.vaka.video.R.color.app_orange_start));
            mSelectEndColor = typedArray.getColor(4, getResources().getColor(com.alibaba.vaka.video.R.color.app_orange_end));
            typedArray.recycle();
        } catch (Exception e) {
        }
        mCurStartColor = mNormalStartColor;
        mCurEndColor = mNormalEndColor;
    }

    /**
     * Turning inactive resets the colors to the normal pair and redraws. While inactive,
     * setSelected returns early.
     */
    public void setActive(boolean active) {
        isActive = active;
        if (!isActive) {
            mCurStartColor = mNormalStartColor;
            mCurEndColor = mNormalEndColor;
            invalidate();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // An inactive view ignores selection entirely, so neither the colors nor the superclass
        // selected state change.
        if (!isActive) {
            return;
        }
        if (selected) {
            mCurStartColor = mSelectStartColor;
            mCurEndColor = mSelectEndColor;
        } else {
            mCurStartColor = mNormalStartColor;
            mCurEndColor = mNormalEndColor;
        }
        // The colors are set before the superclass call, so any redraw it causes uses the new
        // pair.
        super.setSelected(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Does not call the superclass draw. The gradient is rebuilt on every draw from the
        // current pair and the measured width.
        mViewWidth = getMeasuredWidth();
        mPaint = getPaint();
        String textValue = getText().toString();
        //get text size by text
        mPaint.getTextBounds(textValue, 0, textValue.length(), mTextBound);
        //setting the color gradient
        mLinearGradient = new LinearGradient(0, 0, mViewWidth, 0,
                new int[]{
                        mCurStartColor,
                        mCurEndColor
                }, null, Shader.TileMode.REPEAT);
        // The shader goes on the view's own Paint, and the text is then centred with integer
        // maths. Example: width 300 and text width 100 give x = 100; height 60 and text height 20
        // give baseline y = 40.
        mPaint.setShader(mLinearGradient);
        //align middle
        canvas.drawText(textValue, getMeasuredWidth() / 2 - mTextBound.width() / 2,
                getMeasuredHeight() / 2 + mTextBound.height() / 2, mPaint);
    }

    /**
     * Overridden with an empty body, so pressed changes made through this method never reach the
     * view.
     */
    @Override
    public void setPressed(boolean pressed) {
        // pressed state is ignored
    }

    /**
     * Replaces the normal pair and applies it at once, even while the view is selected.
     */
    public void setNormalColor(@ColorRes int startColorRes, @ColorRes int endColorRes) {
        mNormalStartColor = getResources().getColor(startColorRes);
        mNormalEndColor = getResources().getColor(endColorRes);
        mCurStartColor = mNormalStartColor;
        mCurEndColor = mNormalEndColor;
        invalidate();
    }
}
