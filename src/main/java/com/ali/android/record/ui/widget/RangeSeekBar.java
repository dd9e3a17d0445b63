/*
 * Draws a two-thumb range selector over a track that maps linearly onto absoluteMinValue through
 * absoluteMaxValue, leaving one thumb width free at each edge. A touch down picks the nearer
 * thumb, and moves drag it while keeping the span at least minCutTime long. The listener hears the
 * down, the moves when notifyWhileDragging is set, and one final up. Drawing reads the selected
 * values every frame, so each change calls invalidate(). The setters clamp against each other, so
 * the order of setting min and max matters.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over the thumbnail strip with two thumbs that select a span of the video, in
 * milliseconds. In CROP mode the span is kept and the rest is dimmed; in CUT mode the span is the
 * part taken out, so it is the part that is marked.
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX
    }

    public enum Mode {
        CROP, CUT
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * action is the MotionEvent action of the touch that moved the thumbs.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb);
    }

    private static final int THUMB_COLOR = 0xFFFFD855;
    private static final int DIM_COLOR = 0x99000000;
    private static final int CUT_COLOR = 0x80FF6060;

    /**
     * Fixed at construction; every value of the bar is in this unit.
     */
    private final long absoluteMinValue;
    private final long absoluteMaxValue;
    /**
     * Pixels, used as the height unless the parent measures exactly.
     */
    private final int barHeight;
    private final float thumbWidth;
    private final float borderWidth;

    /**
     * The setters and trackTouch keep absoluteMinValue <= selectedMinValue <= selectedMaxValue <=
     * absoluteMaxValue.
     */
    private long selectedMinValue;
    private long selectedMaxValue;
    /**
     * Defaults to 0, so the thumbs may meet until a minimum is set; only drags enforce it.
     */
    private long minCutTime;
    private Mode mode = Mode.CROP;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;
    /**
     * Non-null only between a down on a thumb and the following up or cancel.
     */
    private Thumb pressedThumb;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint cutPaint = new Paint();
    private final RectF rect = new RectF();

    /**
     * heightDp is the height of the bar, the height of the thumbnail strip it lies on.
     */
    public RangeSeekBar(Context context, long absoluteMinValue, long absoluteMaxValue, int heightDp) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 50 dp at density 3 gives 150.5, so 150.
        this.barHeight = (int) (heightDp * density + 0.5f);
        this.thumbWidth = 12 * density;
        this.borderWidth = 2 * density;
        // Starts with the whole range selected.
        this.selectedMinValue = absoluteMinValue;
        this.selectedMaxValue = absoluteMaxValue;
        thumbPaint.setColor(THUMB_COLOR);
        dimPaint.setColor(DIM_COLOR);
        cutPaint.setColor(CUT_COLOR);
    }

    public long getSelectedMinValue() {
        return selectedMinValue;
    }

    public long getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMinValue(long value) {
        // Clamped to the current max, so moving the span past it needs the max set first; with 0
        // to 2000 selected, setting min 5000 first stores 2000.
        selectedMinValue = clamp(value, absoluteMinValue, selectedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // Clamped between the current min and the absolute max; minCutTime is not applied here.
        selectedMaxValue = clamp(value, selectedMinValue, absoluteMaxValue);
        invalidate();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * The shortest span the thumbs may select.
     */
    public void setMinCutTime(long minCutTime) {
        // Read only by trackTouch, so a span set through the setters may still be shorter.
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is whatever the spec gives, in any mode; height falls back to barHeight unless it
        // is EXACTLY.
        int height = barHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Positions are derived from the values on every draw, so a resize needs no extra step.
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        float height = getHeight();
        if (mode == Mode.CUT) {
            rect.set(minX, 0, maxX, height);
            canvas.drawRect(rect, cutPaint);
        } else {
            // The dim covers only the track between the edge margins and the span, not the thumb
            // slots.
            rect.set(thumbWidth, 0, minX, height);
            canvas.drawRect(rect, dimPaint);
            rect.set(maxX, 0, getWidth() - thumbWidth, height);
            canvas.drawRect(rect, dimPaint);
        }
        // Borders along the span's top and bottom join the two thumbs into a frame.
        rect.set(minX, 0, maxX, borderWidth);
        canvas.drawRect(rect, thumbPaint);
        rect.set(minX, height - borderWidth, maxX, height);
        canvas.drawRect(rect, thumbPaint);
        // The min thumb sits left of minX and the max thumb right of maxX, so they frame the span
        // without covering it.
        rect.set(minX - thumbWidth, 0, minX, height);
        canvas.drawRect(rect, thumbPaint);
        rect.set(maxX, 0, maxX + thumbWidth, height);
        canvas.drawRect(rect, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == null) {
                    // Returning false leaves the rest of this gesture to other views.
                    return false;
                }
                setPressed(true);
                // Keeps a scrolling parent from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The listener hears the down with unchanged values, before any move.
                notifyChange(action);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    if (notifyWhileDragging) {
                        notifyChange(action);
                    }
                }
                // Moves are consumed even without a pressed thumb, since the down already claimed
                // the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // The lift position is applied once more, so the final values match where the
                    // finger left.
                    trackTouch(event.getX());
                    // A cancel is reported as ACTION_UP too, so the listener always sees one end
                    // event.
                    notifyChange(MotionEvent.ACTION_UP);
                }
                // Cleared only after notifying, so isMin and pressedThumb still describe the
                // released thumb.
                pressedThumb = null;
                setPressed(false);
                return true;
            default:
                return true;
        }
    }

    private void trackTouch(float x) {
        long value = xToValue(x);
        if (pressedThumb == Thumb.MIN) {
            // With a range of 0 to 10000, max 8000 and minCutTime 3000, the min thumb stops at
            // 5000.
            selectedMinValue = clamp(value, absoluteMinValue, Math.max(absoluteMinValue, selectedMaxValue - minCutTime));
        } else {
            // With min 2000 and minCutTime 3000, the max thumb stops at 5000, but never beyond the
            // absolute max.
            selectedMaxValue = clamp(value, Math.min(absoluteMaxValue, selectedMinValue + minCutTime), absoluteMaxValue);
        }
        invalidate();
    }

    private void notifyChange(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue, action,
                    pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    /**
     * The thumb nearer the touch wins when both are within reach, as when the span is short.
     */
    private Thumb findThumb(float x) {
        // Distances are measured to each thumb's center. With a thumb width of 36, a touch 80
        // pixels from both centers misses, because the reach is 72.
        float minDistance = Math.abs(x - (valueToX(selectedMinValue) - thumbWidth / 2));
        float maxDistance = Math.abs(x - (valueToX(selectedMaxValue) + thumbWidth / 2));
        float reach = thumbWidth * 2;
        if (minDistance > reach && maxDistance > reach) {
            return null;
        }
        return minDistance <= maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private float valueToX(long value) {
        float range = absoluteMaxValue - absoluteMinValue;
        // A zero or negative range maps every value to the left edge and avoids dividing by zero.
        float fraction = range <= 0 ? 0 : (value - absoluteMinValue) / range;
        return thumbWidth + fraction * (getWidth() - 2 * thumbWidth);
    }

    private long xToValue(float x) {
        float usable = getWidth() - 2 * thumbWidth;
        if (usable <= 0) {
            // Before layout the width is 0, so any touch maps to the start.
            return absoluteMinValue;
        }
        // With a width of 1000 and thumbs of 36, x = 500 gives (500 - 36) / 928 = 0.5, so half the
        // range.
        float fraction = Math.min(1f, Math.max(0f, (x - thumbWidth) / usable));
        return absoluteMinValue + (long) (fraction * (absoluteMaxValue - absoluteMinValue));
    }

    private static long clamp(long value, long min, long max) {
        // When min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }
}
