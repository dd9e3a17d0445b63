/*
 * A wheel-like list of items drawn on a canvas, turned by touch and snapped to rows by timed
 * tasks. Its position is the pair initPosition plus totalScrollY: setItems and setCurrentItem
 * reset the scroll to zero, and touch moves add to it. getCurrentItem rounds and onDraw floors
 * that pair against itemHeight to get an item index. Animations run as one future at a time on an
 * executor shared by every wheel, and each new touch, animation or setCurrentItem cancels the
 * running one first. Callers must set the items before the current item, because setItems resets
 * the position to 0.
 */
package com.calbenor.android.ui.widgets.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calbenor.android.ui.widgets.pickerview.listener.OnItemSelectedListener;
import com.calbenor.android.ui.widgets.pickerview.model.IPickerViewData;
import com.calbenor.base.util.ScreenUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A vertical wheel of text items. The centre row is the selection. Dragging scrolls the wheel,
 * a fling spins it (FlingTask) and every stop snaps an item to the centre (ItemScrollTask); the
 * tasks run on a timer thread and post to handler, which redraws and finally reports the
 * selection. Items are shown by IPickerViewData.getPickerViewText when they have it, else as
 * text.
 */
public class WheelView extends View {

    public enum ACTION {
        /** A tap on a row above or below the centre. */
        CLICK,
        /** The end of a fling. */
        FLING,
        /** The release of a drag. */
        DAGGLE
    }

    /**
     * Rows that fit in the default measured height; the centre one is the selection.
     */
    private static final int VISIBLE_ITEMS = 7;
    /**
     * Created on first use and shared by every wheel, so all animations run on one daemon thread.
     */
    private static ScheduledExecutorService executor;

    /**
     * Package-private, like the fields below, so the scroll tasks and handler in this package can
     * read and move the wheel.
     */
    final ScrollHandler handler;
    OnItemSelectedListener onItemSelectedListener;
    boolean isLoop;
    float itemHeight;
    int initPosition;
    /** How far the wheel has turned from initPosition, in pixels. */
    float totalScrollY;

    private final GestureDetector gestureDetector;
    private ScheduledFuture<?> future;
    private final Paint paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDivider = new Paint();
    private final Rect textBounds = new Rect();
    private List<?> items;
    private String label;
    private boolean centerLabel = true;
    private float lineSpacingMultiplier = 1.6f;
    private int clickOffset;
    private long downTime;
    private float previousY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new ScrollHandler(this);
        gestureDetector = new GestureDetector(context, new FlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        paintOuterText.setTextAlign(Paint.Align.CENTER);
        paintCenterText.setTextAlign(Paint.Align.CENTER);
        paintOuterText.setColor(0xffa8a8a8);
        paintCenterText.setColor(0xff2a2a2a);
        paintDivider.setColor(0xffd5d5d5);
        setTextSize(18);
    }

    public void setItems(List<?> items) {
        this.items = items;
        // Both are reset, so a new list always starts at its first item until setCurrentItem is
        // called.
        initPosition = 0;
        totalScrollY = 0;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int position) {
        // A running fling or snap is stopped first; otherwise its next step would move the wheel
        // off the new position.
        cancelFuture();
        initPosition = position;
        totalScrollY = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * true draws the label once, beside the centre row; false appends it to every row.
     */
    public void isCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
    }

    public void setTextSize(float sizeSp) {
        float px = ScreenUtils.spToPx(getContext(), sizeSp);
        paintOuterText.setTextSize(px);
        paintCenterText.setTextSize(px);
        requestLayout();
    }

    public void setTextColorOut(int color) {
        paintOuterText.setColor(color);
    }

    public void setTextColorCenter(int color) {
        paintCenterText.setColor(color);
    }

    public void setDividerColor(int color) {
        paintDivider.setColor(color);
    }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacingMultiplier = multiplier;
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public final int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The item at the centre, from 0 to getItemsCount() - 1.
     */
    public final int getCurrentItem() {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        // Before the first measure the wheel has not turned, so initPosition is the selection.
        int position = initPosition + (itemHeight == 0 ? 0 : Math.round(totalScrollY / itemHeight));
        if (isLoop) {
            // Wraps in both directions, e.g. position -1 among 12 items gives 11. The double
            // modulo keeps negative values in range.
            return ((position % count) + count) % count;
        }
        // Without looping, the index is held within the list.
        return Math.max(0, Math.min(count - 1, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Row height follows the text size, e.g. 36 px text at 1.6 gives 57.6 px rows and a 403 px
        // default height for seven rows.
        itemHeight = paintCenterText.getTextSize() * lineSpacingMultiplier;
        int height = (int) (itemHeight * VISIBLE_ITEMS);
        // The default width is 80 dp unless the parent's spec says otherwise.
        int width = resolveSize(ScreenUtils.dpToPx(80f), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float firstLine = centerY - itemHeight / 2f;
        float secondLine = centerY + itemHeight / 2f;
        canvas.drawLine(0, firstLine, getWidth(), firstLine, paintDivider);
        canvas.drawLine(0, secondLine, getWidth(), secondLine, paintDivider);

        // turned is the number of whole rows turned, and within is the leftover inside the current
        // row, always from 0 up to itemHeight. Floor makes negative scroll round down, e.g.
        // totalScrollY -30 with 40 px rows gives turned -1 and within 10.
        int turned = (int) Math.floor(totalScrollY / itemHeight);
        float within = totalScrollY - turned * itemHeight;
        // Four rows on each side of the centre, one more than fit, so rows sliding in at the edges
        // are drawn too.
        int half = VISIBLE_ITEMS / 2 + 1;
        float centerX = getWidth() / 2f;
        for (int i = -half; i <= half; i++) {
            int position = initPosition + turned + i;
            if (isLoop) {
                position = ((position % count) + count) % count;
            } else if (position < 0 || position >= count) {
                continue;
            }
            float rowCenter = centerY + i * itemHeight - within;
            // The row within half a row of the centre uses the centre paint, and only one row at a
            // time can pass this test.
            boolean atCenter = Math.abs(rowCenter - centerY) < itemHeight / 2f;
            Paint paint = atCenter ? paintCenterText : paintOuterText;
            String text = getItemText(items.get(position));
            if (!centerLabel && label != null) {
                text = text + label;
            }
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Placing the baseline half the text's bound height below the row centre puts the text
            // roughly centred on the row.
            float baseline = rowCenter + textBounds.height() / 2f;
            canvas.drawText(text, centerX, baseline, paint);
            if (atCenter && centerLabel && label != null && !label.isEmpty()) {
                // paintCenterText is shared by every row, so its alignment is switched to LEFT
                // only for the label and put back at once.
                Paint.Align align = paintCenterText.getTextAlign();
                paintCenterText.setTextAlign(Paint.Align.LEFT);
                // The label goes just right of the centre text, 4 dp away.
                canvas.drawText(label, centerX + textBounds.width() / 2f + ScreenUtils.dpToPx(4f), baseline, paintCenterText);
                paintCenterText.setTextAlign(align);
            }
        }
    }

    private static String getItemText(Object item) {
        if (item instanceof IPickerViewData) {
            return ((IPickerViewData) item).getPickerViewText();
        }
        return String.valueOf(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. When it reports the event handled, the release
        // branch below starts no snap.
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                // A touch stops any running spin or snap.
                cancelFuture();
                previousY = event.getRawY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses raw screen Y, so moving the finger up gives a positive dy and brings later
                // items to the centre.
                float dy = previousY - event.getRawY();
                previousY = event.getRawY();
                totalScrollY += dy;
                if (!isLoop) {
                    // Without looping, the scroll stops with the first or last item at the centre,
                    // e.g. initPosition 2 among 5 items with 40 px rows keeps totalScrollY within
                    // -80..80.
                    float top = -initPosition * itemHeight;
                    float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
                    totalScrollY = Math.max(top, Math.min(bottom, totalScrollY));
                }
                break;
            // Release, cancel and any other action end the gesture.
            default:
                if (!flung) {
                    // A touch held longer than 120 ms counts as a drag and snaps to the nearest
                    // row; a shorter one counts as a tap.
                    if (System.currentTimeMillis() - downTime > 120) {
                        smoothScroll(ACTION.DAGGLE);
                    } else {
                        // A tap turns the tapped row to the centre.
                        float rows = (event.getY() - getHeight() / 2f) / itemHeight;
                        // E.g. a tap 80 px below centre with 40 px rows and no scroll gives rows
                        // 2, steps 2, a target of 80 and a clickOffset of 80.
                        int steps = Math.round(totalScrollY / itemHeight + rows);
                        if (!isLoop) {
                            // Keeps the target on an existing item when not looping.
                            steps = Math.max(-initPosition, Math.min(getItemsCount() - 1 - initPosition, steps));
                        }
                        float target = steps * itemHeight;
                        clickOffset = (int) (target - totalScrollY);
                        smoothScroll(ACTION.CLICK);
                    }
                }
                break;
        }
        // Every event redraws, so the wheel follows the finger during a drag.
        invalidate();
        return true;
    }

    /**
     * Spins the wheel with the given fling velocity (pixels per second, positive downwards).
     */
    final void scrollBy(float velocityY) {
        cancelFuture();
        // Fling steps start at once and repeat 5 ms after each one ends.
        future = getExecutor().scheduleWithFixedDelay(new FlingTask(this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Turns the wheel so that a row sits exactly at the centre: the nearest one after a drag or a
     * fling, the tapped one after a click.
     */
    final void smoothScroll(ACTION action) {
        cancelFuture();
        int offset;
        if (action == ACTION.CLICK) {
            offset = clickOffset;
        } else {
            // Snaps to the nearest whole row: totalScrollY 70 with 40 px rows targets 80, an
            // offset of 10.
            float target = Math.round(totalScrollY / itemHeight) * itemHeight;
            offset = (int) (target - totalScrollY);
        }
        // Snap steps repeat every 10 ms, half the pace of fling steps.
        future = getExecutor().scheduleWithFixedDelay(new ItemScrollTask(this, offset), 0, 10, TimeUnit.MILLISECONDS);
    }

    final void cancelFuture() {
        if (future != null && !future.isCancelled()) {
            // Passing true interrupts the timer thread if the task is mid-step.
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Reports the selection shortly after the wheel has come to rest.
     */
    final void onItemSelected() {
        if (onItemSelectedListener != null) {
            // Posted on the view's own thread with a 200 ms delay; nothing is posted when no
            // listener is set.
            postDelayed(new ItemSelectedNotifier(this), 200L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer task, which would otherwise keep stepping a wheel that is no longer on
        // screen.
        cancelFuture();
        super.onDetachedFromWindow();
    }

    /**
     * synchronized so that two wheels starting at once create only one executor.
     */
    private static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "WheelView");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}
