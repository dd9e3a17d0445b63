/*
 * Lets a vertical LinearLayout scroll itself by up to maxY pixels (the header height minus offset)
 * before vertical movement reaches its content. onMeasure works out maxY and makes the layout that
 * much taller. dispatchTouchEvent watches every gesture, moves the layout while the header can
 * still collapse or expand, and cancels or restarts the children's gesture at each handover. A
 * fling that started on the header runs through the Scroller in computeScroll, which passes what
 * is left to the helper once the header is fully collapsed. scrollTo clamps every position to
 * 0..maxY, and onScrollChanged reports each change to the listener.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Vertical layout whose first child is a header that scrolls away before the content below it
 * scrolls. Pushing up first collapses the header (down to the offset left visible); pulling down
 * reopens it once the content, found through getHelper(), is back at its top.
 */
public class ScrollableLayout extends LinearLayout {

    /**
     * The layout's only view of the content: isAtTop decides whether pulling down may reopen the
     * header, and fling receives the rest of a fling once the header is collapsed.
     */
    private final ScrollableHelper helper = new ScrollableHelper();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;
    private OnScrollListener onScrollListener;

    /** Part of the header that stays visible when it is collapsed. */
    private int offset;
    /**
     * Largest scroll position, recomputed on every measure; it is 0 when there is no visible
     * header.
     */
    private int maxY;

    private float downX;
    private float downY;
    private float lastY;
    /**
     * Per-gesture state, reset on every ACTION_DOWN: directionDecided is fixed once the slop is
     * passed, verticalDrag holds the chosen axis, and consuming is true while this layout, not its
     * children, takes the moves.
     */
    private boolean directionDecided;
    private boolean verticalDrag;
    private boolean consuming;
    /**
     * Scroller position seen at the previous computeScroll, so each frame applies only the change
     * since then.
     */
    private int lastFlingY;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * Height in pixels of the header part that stays on screen when the header is collapsed.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    /**
     * How far the header is scrolled away, 0 when it is fully open.
     */
    public int getCurY() {
        return getScrollY();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null && header.getVisibility() != GONE) {
            // The header is measured with an unspecified height, so it gets its full natural
            // height whatever space the parent offers.
            measureChildWithMargins(header, widthMeasureSpec, 0,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            // For example, a 300px header with offset 60 gives maxY 240. An offset larger than the
            // header gives 0.
            maxY = Math.max(0, header.getMeasuredHeight() - offset);
        } else {
            maxY = 0;
        }
        // The layout is taller than its window by maxY, so once the header has scrolled away the
        // content still fills the whole height.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
        // When a remeasure shrinks maxY (smaller header or larger offset), the current position is
        // pulled back into range.
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker is created at the first event and released on up or cancel, so each gesture
        // starts with fresh velocity data.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling still running.
                scroller.forceFinished(true);
                downX = x;
                downY = y;
                lastY = y;
                directionDecided = false;
                verticalDrag = false;
                consuming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The direction is chosen once per gesture, the first time the finger leaves the
                // slop on either axis. The larger movement wins, and a tie counts as horizontal.
                if (!directionDecided && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    directionDecided = true;
                    verticalDrag = Math.abs(y - downY) > Math.abs(x - downX);
                }
                if (verticalDrag) {
                    // Positive when the finger moves up, matching scroll offsets. The cast drops
                    // the fraction, e.g. lastY 100 and y 97.6 give dy 2.
                    int dy = (int) (lastY - y);
                    // A move with no whole-pixel change, while the header owns the gesture, is
                    // kept from the children.
                    if (dy == 0 && consuming) {
                        return true;
                    }
                    boolean collapse = dy > 0 && getScrollY() < maxY;
                    boolean expand = dy < 0 && getScrollY() > 0 && helper.isAtTop();
                    // lastY moves by the whole pixels used. In the example above it becomes 98,
                    // and the leftover 0.4 carries into the next move instead of being lost.
                    lastY -= dy;
                    if (collapse || expand) {
                        if (!consuming) {
                            consuming = true;
                            // The children lose this gesture while the header moves.
                            sendToChildren(ev, MotionEvent.ACTION_CANCEL);
                        }
                        // scrollTo clamps, so a large dy near either end stops exactly at 0 or
                        // maxY.
                        scrollTo(0, getScrollY() + dy);
                        return true;
                    } else if (consuming) {
                        consuming = false;
                        // The header has reached an end: the content takes over from here.
                        sendToChildren(ev, MotionEvent.ACTION_DOWN);
                    }
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (consuming) {
                    // Pixels per second, capped at the system maximum. It is negated so that an
                    // upward fling is positive, like scroll offsets.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityY = (int) -velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minimumVelocity) {
                        lastFlingY = getScrollY();
                        // The fling has no bounds of its own: the clamp in scrollTo and the
                        // handover in computeScroll decide where it ends.
                        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                        postInvalidateOnAnimation();
                    }
                    consuming = false;
                    releaseVelocityTracker();
                    // The lifted finger's event is not passed to children whose gesture was
                    // cancelled.
                    return true;
                }
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void sendToChildren(MotionEvent ev, int action) {
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.setAction(action);
        super.dispatchTouchEvent(copy);
        copy.recycle();
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Upwards, the layout can still scroll while the header is partly away or the content is not
     * at its top, so an outer pull-to-refresh waits until both are back.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            return getScrollY() > 0 || !helper.isAtTop();
        }
        // Downwards it is true while the header can still collapse; otherwise LinearLayout's own
        // answer decides.
        return getScrollY() < maxY || super.canScrollVertically(direction);
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int currY = scroller.getCurrY();
        int delta = currY - lastFlingY;
        lastFlingY = currY;
        // A positive delta means the fling is moving up, towards collapsing the header.
        if (delta > 0) {
            if (getScrollY() < maxY) {
                scrollTo(0, getScrollY() + delta);
            } else {
                // Fully collapsed: the rest of the fling goes on in the content.
                int velocity = (int) scroller.getCurrVelocity();
                int remaining = scroller.getFinalY() - currY;
                // The content gets the fling's current speed, the distance still to go and the
                // time left. The time left is clamped at 0 so it is never negative.
                helper.fling(velocity, remaining, Math.max(0, scroller.getDuration() - scroller.timePassed()));
                scroller.forceFinished(true);
                return;
            }
        } else if (delta < 0 && helper.isAtTop()) {
            scrollTo(0, getScrollY() + delta);
            if (getScrollY() == 0) {
                scroller.forceFinished(true);
                return;
            }
        }
        // Keeps computeScroll running every frame until the Scroller finishes or is stopped above.
        postInvalidateOnAnimation();
    }

    @Override
    public void scrollTo(int x, int y) {
        // x is always ignored. With maxY 240, a request for 300 lands at 240 and one for -5 at 0.
        int clamped = Math.max(0, Math.min(maxY, y));
        super.scrollTo(0, clamped);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t, maxY);
        }
    }

    public interface OnScrollListener {
        /**
         * currentY is how far the header has scrolled away, from 0 up to maxY.
         */
        void onScroll(int currentY, int maxY);
    }
}
