/*
 * Draws a square record button as a filled circle inside a progress ring, scaled by the clip
 * times, minimum and maximum inherited from RecordTimeBar, and turns touches into click,
 * long-press and lift callbacks. onDraw rebuilds the ring from getGapList on every invalidate,
 * reading markDelete, which markDeleteClip, quitMarkDeleteClip and deleteGap keep in step with the
 * parent's delete mark. Touch handling shares longPressed with a delayed runnable: ACTION_DOWN
 * schedules it, and the release decides from it whether the gesture was a click or the end of a
 * long press.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ali.android.R;
import com.ali.android.record.listener.OnRecordTouchListener;

import java.util.List;

/**
 * The round record button. It keeps the clip times of RecordTimeBar and draws them as a ring
 * around the button: the recorded part, a tick at each clip boundary, the minimum time while it is
 * not reached, and the last clip in its own colour while it is marked for deletion. A tap is a
 * click; holding it past the long-press timeout records until it is lifted.
 */
public class RoundRecordTimeBar extends RecordTimeBar {

    private static final int RING_BACKGROUND_COLOR = 0x4CFFFFFF;
    private static final int RECORDED_COLOR = 0xFFFFD855;
    private static final int LAST_CLIP_COLOR = 0xFFFF6060;
    private static final int GAP_COLOR = 0xFFFFFFFF;
    private static final float GAP_DEGREES = 2f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final float ringWidth;

    private OnRecordTouchListener touchListener;
    private boolean longPressed;
    private boolean markDelete;

    /**
     * Runs only if the finger stays down for the whole long-press timeout; setting longPressed
     * tells the later ACTION_UP to report a lift instead of a click.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (touchListener != null) {
                touchListener.onLongPress();
            }
        }
    };

    public RoundRecordTimeBar(Context context) {
        this(context, null);
    }

    public RoundRecordTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRecordTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The ring stroke is 5dp in pixels, e.g. 10px at density 2; onDraw insets the ring by half
        // of it.
        ringWidth = 5 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        buttonPaint.setColor(context.getResources().getColor(R.color.app_red));
    }

    public void setOnRecordTouchListener(OnRecordTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void markDeleteClip() {
        super.markDeleteClip();
        // The mark is drawn only when something has been recorded, so marking with a current time
        // of 0 shows nothing on the ring.
        markDelete = getCurrentTime() > 0;
        invalidate();
    }

    /**
     * With the animator the mark stays until deleteGap() removes the clip, as in RecordTimeBar.
     */
    @Override
    public void quitMarkDeleteClip(boolean needAnimator, OnAnimatorCallback callback) {
        super.quitMarkDeleteClip(needAnimator, callback);
        if (!needAnimator) {
            markDelete = false;
        }
    }

    @Override
    public void deleteGap() {
        // Cleared before the parent removes the clip, so any draw after the removal shows no
        // delete mark.
        markDelete = false;
        super.deleteGap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two default sizes so the view is always square and the ring is
        // a true circle.
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringWidth / 2;
        // Inset by half the stroke so the stroke stays inside the padding; e.g. 100px wide with no
        // padding and a 10px stroke gives a rect from 5 to 95.
        ringRect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // While recording (selected) the button shrinks, so the ring stands out.
        float radius = ringRect.width() / 2 - ringWidth * (isSelected() ? 2.5f : 1.2f);
        // Continuing that example, the 90px rect gives a button radius of 45 - 12 = 33 normally
        // and 45 - 25 = 20 while selected; the radius is clamped at 0 for very small views.
        canvas.drawCircle(ringRect.centerX(), ringRect.centerY(), Math.max(0, radius), buttonPaint);

        ringPaint.setColor(RING_BACKGROUND_COLOR);
        // The full background circle goes first so the recorded arcs are painted over it.
        canvas.drawArc(ringRect, 0, 360, false, ringPaint);

        long max = getMaxTime();
        // Without a maximum nothing can be scaled, so only the button and the empty ring are
        // shown; this also keeps sweep from dividing by zero.
        if (max <= 0) {
            return;
        }
        List<Long> gaps = getGapList();
        // The last entry is the current time and the rest are clip boundaries, e.g. [3000, 7000,
        // 9000] gives current 9000 and lastGap 7000.
        long current = gaps.remove(gaps.size() - 1);
        long lastGap = gaps.isEmpty() ? 0 : gaps.get(gaps.size() - 1);
        // While a delete is marked, the recorded arc stops at the last boundary and the last clip
        // is painted separately in its own colour.
        long recordedEnd = markDelete ? lastGap : current;

        ringPaint.setColor(RECORDED_COLOR);
        // Angles start at -90, the top of the circle, and run clockwise.
        canvas.drawArc(ringRect, -90, sweep(recordedEnd, max), false, ringPaint);
        if (markDelete) {
            ringPaint.setColor(LAST_CLIP_COLOR);
            // With max 15000, the last clip of the example above starts 168 degrees past the top
            // and sweeps 48 degrees.
            canvas.drawArc(ringRect, -90 + sweep(lastGap, max), sweep(current - lastGap, max), false, ringPaint);
        }
        ringPaint.setColor(GAP_COLOR);
        for (long gap : gaps) {
            // Each boundary gets a GAP_DEGREES tick centred on it, so the tick starts half its
            // width before the boundary.
            canvas.drawArc(ringRect, -90 + sweep(gap, max) - GAP_DEGREES / 2, GAP_DEGREES, false, ringPaint);
        }
        // The minimum-time tick shows only until the recording passes the minimum.
        if (current < getMinTime()) {
            canvas.drawArc(ringRect, -90 + sweep(getMinTime(), max) - GAP_DEGREES / 2, GAP_DEGREES, false, ringPaint);
        }
    }

    /**
     * Converts a time to degrees of the ring, capped at a full circle, e.g. 5000 of 15000 is 120;
     * callers must make sure max is above 0.
     */
    private static float sweep(long time, long max) {
        return 360f * Math.min(time, max) / max;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled or without a listener the default View handling applies.
        if (!isEnabled() || touchListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset so a long press from an earlier gesture is not carried into this one.
                longPressed = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Returning true on down is what keeps the following move and up events coming to
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
                // Removing the runnable stops a quick tap from firing onLongPress later.
                removeCallbacks(longPressRunnable);
                if (longPressed) {
                    touchListener.onLongLift();
                } else {
                    touchListener.onClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never counts as a click, but a long press already under way
                // still gets its lift.
                removeCallbacks(longPressRunnable);
                if (longPressed) {
                    touchListener.onLongLift();
                }
                return true;
            default:
                return true;
        }
    }
}
