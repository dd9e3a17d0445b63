/*
 * Draws a selection frame one thumbnail wide over a strip, shades the strip on both sides of the
 * frame, and moves the frame under the finger. The frame's left offset in pixels is kept in
 * current, clamped on touch and reported to IPositionListener. setIndicatorSize supplies the frame
 * size that drawing and touch handling both use.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ali.android.R;
import com.calbenor.base.util.ScreenUtils;

public class VideoCoverPickIndicator extends View implements View.OnTouchListener {
    /**
     * Left offset of the frame in pixels, from 0 up to the view width minus the frame width minus
     * two stroke widths.
     */
    private float current;
    private int indicatorWidth;
    private int indicatorHeight;

    private IPositionListener mListener;

    private Paint mCoverPickerPaint;
    private RectF mCoverPickerRectF;
    private int cornerRadius;
    private int mPaintWidth;

    public VideoCoverPickIndicator(Context context) {
        super(context);
        init();
    }

    public VideoCoverPickIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCoverPickIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        mPaintWidth = ScreenUtils.dpToPx(2);
        mCoverPickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCoverPickerPaint.setStyle(Paint.Style.STROKE);
        mCoverPickerPaint.setStrokeWidth(mPaintWidth);
        mCoverPickerPaint.setColor(getResources().getColor(R.color.ugc_edit_picker_indicator));
        cornerRadius = ScreenUtils.dpToPx(1);
        // The rectangle is inset by half the stroke so the stroke stays inside the frame;
        // setIndicatorSize and onDraw reset it with the real sizes.
        mCoverPickerRectF = new RectF(mPaintWidth / 2, mPaintWidth / 2, indicatorWidth, getHeight() - mPaintWidth / 2);
        setOnTouchListener(this);
    }


    public void setIndicatorSize(int width, int height,int offsetX) {
        this.indicatorWidth = width;
        this.indicatorHeight = height;

        mCoverPickerRectF.set(mPaintWidth / 2, mPaintWidth / 2,indicatorWidth,indicatorHeight - mPaintWidth / 2);

    }

    public void setCurrent(float d) {
        // No redraw is requested here; the frame moves on the next invalidate.
        current = d;
    }

    public void setIPositionListener(IPositionListener l) {
        this.mListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shades from the left edge up to the frame, only when the frame is not at 0.
        if (current > 0) {
            canvas.save();
            canvas.clipRect(0, 0, current + mPaintWidth, indicatorHeight);
            canvas.drawColor(getResources().getColor(R.color.ugc_edit_picker_shader));
            canvas.restore();
        }
        // Shades to the right of the frame unless the frame sits at its rightmost position, the
        // same limit onTouch clamps to.
        if (current < getWidth() - indicatorWidth - mPaintWidth * 2) {
            canvas.save();
            canvas.clipRect(current + indicatorWidth, 0, getWidth() - mPaintWidth, indicatorHeight);
            canvas.drawColor(getResources().getColor(R.color.ugc_edit_picker_shader));
            canvas.restore();
        }

        canvas.save();
        // The frame rectangle is defined at the origin and shifted by current, so only the
        // translation changes as it moves.
        canvas.translate(current, 0);
        mCoverPickerRectF.set(mPaintWidth / 2, mPaintWidth / 2,indicatorWidth,indicatorHeight - mPaintWidth / 2);
        canvas.drawRoundRect(mCoverPickerRectF, cornerRadius, cornerRadius, mCoverPickerPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        // The finger sets the frame's centre, clamped at both ends. With width 1000, frame 100 and
        // stroke 4, x 500 gives 446, x 30 gives 0 and x 980 gives 896.
        if (x < mPaintWidth + indicatorWidth / 2) {
            current = 0;
        } else if (x > getWidth() - mPaintWidth - indicatorWidth / 2) {
            current = getWidth() - mPaintWidth * 2 - indicatorWidth;
        } else {
            current = x - mPaintWidth - indicatorWidth / 2;
        }
        if (mListener != null) {
            mListener.onPositionChange(current);
        }
        invalidate();
        // Returning true consumes every event, moves included, so dragging keeps updating.
        return true;
    }

    public interface IPositionListener {
        void onPositionChange(float current);
    }
}
