/*
 * Draws a horizontal strip for picking video effects: a cursor that marks playback progress and,
 * depending on the active effect, a draggable thumb for repeat or slow, or a tinted band for
 * back-in-time. The public setters store fractions of the width and invalidate. onDraw turns those
 * fractions into pixel positions, and onTouchEvent hit-tests against the positions from the last
 * draw. Dragging writes pixel positions back and recomputes the fractions, reporting cursor moves
 * as they happen and the thumb fraction on release through OnEffectSelectListener.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ali.android.R;
import com.calbenor.base.util.ScreenUtils;

public class VideoEffectSelectedView extends View {
    private Paint mPaint;
    private Paint mBackInTimePaint;

    private Drawable mCursorDrawable;
    private Drawable mRepeatThumbDrawable;
    private Drawable mSlowThumbDrawable;
    private Drawable mVerticleBar;

    /**
     * These are fractions of the strip width, nominally 0 to 1. mProgress is scaled by width minus
     * cursor width, and the other two by mSeekbarVisibleWidth.
     */
    private double mProgress;
    private double mRepeatProgress;
    private double mSlowProgress;

    private OnEffectSelectListener mListener;

    private float mRepeatThumbWidthRatio;
    private float mSlowThumbWidthRatio;

    /**
     * This is taken from the first measure pass and then kept, even if later passes give a
     * different width.
     */
    private int mSeekbarVisibleWidth;

    private int mRepeatThumbWidth = 0;
    private int mSlowThumbWidth = 0;
    private int mCursorWidth;
    private int mThumbHeight;
    private int mVerticleBarWidth;
    private int mVerticleBarHeight;

    /**
     * These pixel positions are written by the draw methods and by dragging, and hit-testing reads
     * them. Before the first draw they are 0, and the thumb widths still hold their 48dp start
     * values.
     */
    private int mRepeatThumbStart;
    private int mSlowThumbStart;
    private int mCursorStart;

    /**
     * The codes are 0 none, 1 repeat, 2 back-in-time and 3 slow, as set by the setters below.
     * onDraw, hit-testing and handleMotion all branch on this value.
     */
    private int mEffectType = 0;

    public static final int HINT_NONE = 1;
    public static final int HINT_EFFECT = 2;
    public static final int HINT_CURSOR = 3;
    /**
     * Holds one of the HINT_ values, chosen on ACTION_DOWN and reset to HINT_NONE on ACTION_UP.
     */
    private int mHitState;
    private float mLastX;
    private float mLastY;
    private int mValidPointerId;
    private Context mContext;

    public VideoEffectSelectedView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public VideoEffectSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public VideoEffectSelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        mCursorWidth = ScreenUtils.dpToPx(4.0F);
        mThumbHeight = ScreenUtils.dpToPx(36.0F);
        mRepeatThumbWidth = ScreenUtils.dpToPx(48.0F);
        mSlowThumbWidth = ScreenUtils.dpToPx(48.0F);
        mVerticleBarWidth = ScreenUtils.dpToPx(14.0F);
        mVerticleBarHeight = ScreenUtils.dpToPx(12.0F);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mBackInTimePaint = new Paint();
        mBackInTimePaint.setColor(getResources().getColor(R.color.colorPrimary_80_p));
        mBackInTimePaint.setAntiAlias(true);

        mCursorDrawable = getContext().getResources().getDrawable(R.drawable.ugc_edit_effect_cursor);
        mRepeatThumbDrawable = getResources().getDrawable(R.drawable.video_edit_next_bg);
        mSlowThumbDrawable = getResources().getDrawable(R.drawable.video_edit_next_bg);
        mVerticleBar = getResources().getDrawable(R.drawable.ugc_edit_effect_vertical_bar);
    }

    public void setOnEffectSelectListener(OnEffectSelectListener listener) {
        this.mListener = listener;
    }

    public void setProgress(double progress) {
        this.mProgress = progress;
        invalidate();
    }

    public void setNoneEffect() {
        mEffectType = 0;
        invalidate();
    }

    public void setBackInTimeEffect() {
        mEffectType = 2;
        invalidate();
    }

    /**
     * repeatProgress is the thumb's left edge and repeatWidthRatio its width, both as fractions of
     * the visible width. For example, 0.25 and 0.1 on a 400px strip give a thumb from 100px to
     * 140px.
     */
    public void setRepeatEffect(double repeatProgress, float repeatWidthRatio) {
        this.mRepeatProgress = repeatProgress;
        this.mRepeatThumbWidthRatio = repeatWidthRatio;
        mEffectType = 1;
        invalidate();
    }

    public void setSlowEffect(double speedProgress, float speedWidthRatio) {
        this.mSlowProgress = speedProgress;
        this.mSlowThumbWidthRatio = speedWidthRatio;
        mEffectType = 3;
        invalidate();
    }

    private void drawProgress(Canvas canvas) {
        int width = getMeasuredWidth();
        int heigth = getMeasuredHeight();

        // Scaling by width minus cursor width means progress 1.0 puts the cursor flush with the
        // right edge. On a 400px strip with an 8px cursor, 0.5 gives a left edge of 196.
        mCursorStart = (int) (mProgress * (width - mCursorWidth));
        mCursorDrawable.setBounds(mCursorStart,
                0, mCursorStart + mCursorWidth,
                heigth);
        mCursorDrawable.draw(canvas);
    }

    private void drawRepeatThumb(Canvas canvas) {
        int heigth = getMeasuredHeight();
        // padding is the height left over around the thumb, and half of it above and below centers
        // the thumb. For example, height 48 and thumb 36 give bounds 6 to 42.
        int padding = heigth - mThumbHeight;

        mRepeatThumbWidth = (int) (mRepeatThumbWidthRatio * mSeekbarVisibleWidth);
        mRepeatThumbStart = (int) (mRepeatProgress * mSeekbarVisibleWidth);

        mRepeatThumbDrawable.setBounds(mRepeatThumbStart,
                padding / 2, mRepeatThumbStart + mRepeatThumbWidth,
                heigth - padding / 2);
        mRepeatThumbDrawable.draw(canvas);

        // Centers the bar drawable on the thumb both horizontally and vertically.
        int verticle_left = (mRepeatThumbWidth - mVerticleBarWidth) / 2 + mRepeatThumbStart;
        int verticle_top = (heigth - mVerticleBarHeight) / 2;

        mVerticleBar.setBounds(verticle_left,
                verticle_top, verticle_left + mVerticleBarWidth,
                verticle_top + mVerticleBarHeight);
        mVerticleBar.draw(canvas);
    }

    private void drawSlowThumb(Canvas canvas) {
        int heigth = getMeasuredHeight();
        int padding = heigth - mThumbHeight;

        mSlowThumbWidth = (int) (mSlowThumbWidthRatio * mSeekbarVisibleWidth);
        mSlowThumbStart = (int) (mSlowProgress * mSeekbarVisibleWidth);

        mSlowThumbDrawable.setBounds(mSlowThumbStart,
                padding / 2, mSlowThumbStart + mSlowThumbWidth,
                heigth - padding / 2);
        mSlowThumbDrawable.draw(canvas);

        int verticle_left = (mSlowThumbWidth - mVerticleBarWidth) / 2 + mSlowThumbStart;
        int verticle_top = (heigth - mVerticleBarHeight) / 2;

        mVerticleBar.setBounds(verticle_left,
                verticle_top, verticle_left + mVerticleBarWidth,
                verticle_top + mVerticleBarHeight);
        mVerticleBar.draw(canvas);
    }

    private void drawBackInTimeLayer(Canvas canvas) {
        int point = ScreenUtils.dpToPx(3.0F);
        int heigth = getMeasuredHeight();
        int padding = heigth - mThumbHeight;

        // The band spans the whole visible width, not a selected range, at the same vertical inset
        // as the thumbs.
        RectF rectF = new RectF(0, padding / 2, mSeekbarVisibleWidth, heigth - padding / 2);
        canvas.drawRoundRect(rectF, point, point, mBackInTimePaint);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the default at the spec size, and UNSPECIFIED
     * keeps the default. For example, a default of 100 with AT_MOST 80 gives 80.
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSeekbarVisibleWidth == 0) {
            int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            mSeekbarVisibleWidth = measureWidth;
        }
        // Height falls back to the vertical bar height when the parent leaves it unspecified.
        setMeasuredDimension(
                measureDimension(mSeekbarVisibleWidth, widthMeasureSpec),
                measureDimension(mVerticleBarHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The effect layer is drawn first so the cursor always paints over it.
        if (mEffectType == 1) {
            drawRepeatThumb(canvas);
        } else if (mEffectType == 3) {
            drawSlowThumb(canvas);
        } else if (mEffectType == 2) {
            drawBackInTimeLayer(canvas);
        }
        drawProgress(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mHitState = getHitState(event.getX(), event.getY());
                // Returning false on a miss means the view is not sent the rest of this gesture.
                if (mHitState == HINT_NONE) {
                    break;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                // Only the pointer that started the gesture may drag; moves reported for any other
                // pointer id are ignored.
                mValidPointerId = event.getPointerId(event.getActionIndex());
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                // Releasing after grabbing a thumb reports its current fraction. Releasing the
                // cursor reports nothing here, because cursor moves are reported as they happen.
                if (mListener != null && mHitState == HINT_EFFECT) {
                    if (mEffectType == 3) {
                        mListener.onSelect(mSlowProgress);
                    } else if (mEffectType == 1) {
                        mListener.onSelect(mRepeatProgress);
                    }
                }
                mHitState = HINT_NONE;
                ret = true;
            // ACTION_UP has no break and continues into this case. Because mHitState is already
            // HINT_NONE, no further motion is applied.
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerId(event.getActionIndex()) != mValidPointerId) {
                    break;
                }
                if (mHitState != HINT_NONE) {
                    // Motion is applied as the change since the last event, so mLastX must be
                    // updated after each step.
                    int dx = (int) (event.getX() - mLastX);
                    handleMotion(dx);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    ret = true;
                }
                break;
        }
        return ret;
    }

    /**
     * Only the x coordinate decides the result. The effect thumb is checked before the cursor, so
     * the thumb wins where they overlap. The cursor zone runs from three cursor widths left of its
     * left edge to four widths right of it; for example, a cursor at 100 with width 8 accepts 76
     * to 132.
     */
    private int getHitState(float dx, float dy) {
        if (mEffectType == 3) {//speed
            if (dx >= mSlowThumbStart && dx <= mSlowThumbStart + mSlowThumbWidth) {
                return HINT_EFFECT;
            } else if (dx >= mCursorStart - mCursorWidth * 3 && dx <= mCursorWidth * 4 + mCursorStart && mEffectType != 2) {
                return HINT_CURSOR;
            } else {
                return HINT_NONE;
            }
        } else if (mEffectType == 1) {//repeat
            if (dx >= mRepeatThumbStart && dx <= mRepeatThumbStart + mRepeatThumbWidth) {
                return HINT_EFFECT;
            } else if (dx >= mCursorStart - mCursorWidth * 3 && dx <= mCursorWidth * 4 + mCursorStart && mEffectType != 2) {
                return HINT_CURSOR;
            } else {
                return HINT_NONE;
            }
        } else {
            // With no effect or back-in-time active, only the cursor can be hit. The mEffectType
            // check excludes back-in-time, so that mode allows no dragging.
            if (dx >= mCursorStart - mCursorWidth * 3 && dx <= mCursorWidth * 4 + mCursorStart && mEffectType != 2) {
                return HINT_CURSOR;
            } else {
                return HINT_NONE;
            }
        }
    }

    private void handleMotion(int dx) {
        if (mHitState == HINT_CURSOR) {
            // A step that would push the cursor past either end is dropped whole rather than
            // clamped, so a fast drag can stop short of the edge.
            if ((mCursorStart + dx) >= 0 && (mCursorStart + dx) <= (mSeekbarVisibleWidth - mCursorWidth)) {
                mCursorStart += dx;
                // This reverses the mapping in drawProgress, using mSeekbarVisibleWidth as the
                // width.
                mProgress = (double) (mCursorStart) / (double) (mSeekbarVisibleWidth - mCursorWidth);
                invalidate();
                if (mListener != null) {
                    mListener.onCursorProgress(mProgress);
                }
            }
        } else if (mEffectType == 3) {//slow
            if ((mSlowThumbStart + dx) >= 0 && (mSlowThumbStart + dx) <= (mSeekbarVisibleWidth - mSlowThumbWidth)) {
                mSlowThumbStart += dx;
                // Thumb fractions use the full visible width, matching drawSlowThumb, and the
                // check above keeps the thumb's right edge inside the strip. The new fraction is
                // reported only on release.
                mSlowProgress = (double) (mSlowThumbStart) / (double) (mSeekbarVisibleWidth);
                invalidate();
            }
        } else if (mEffectType == 1) {//repeat
            if ((mRepeatThumbStart + dx) >= 0 && (mRepeatThumbStart + dx) <= (mSeekbarVisibleWidth - mRepeatThumbWidth)) {
                mRepeatThumbStart += dx;
                mRepeatProgress = (double) (mRepeatThumbStart) / (double) (mSeekbarVisibleWidth);
                invalidate();
            }
        }
    }

    /**
     * onCursorProgress fires on each accepted cursor drag step, and onSelect fires once on release
     * after dragging a thumb.
     */
    public interface OnEffectSelectListener {
        void onCursorProgress(double progress);

        void onSelect(double progress);
    }
}
