/*
 * Lays the content out over the padding box and the header just above it, then moves both together
 * by one offset, spinner, applied as translationY in moveHeader. A drag is detected by
 * checkStartDrag from either onInterceptTouchEvent or onTouchEvent, onTouchEvent changes spinner
 * with the finger, and on release onRelease picks a target that animateSpinnerTo reaches through
 * setSpinner. startRefresh and finishRefresh toggle refreshing and tell the header, and for user
 * pulls the listener; while refreshing, the resting offset is headerHeight instead of 0. No drag
 * starts until setRefreshHeader has given a header view.
 */
package com.calbenor.android.base.smartrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.calbenor.android.base.smartrefreshlayout.api.RefreshHeader;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.listener.SimpleMultiPurposeListener;
import com.calbenor.base.util.ScreenUtils;

/**
 * Pull-to-refresh container for one content view (a list, usually). When the content is at its
 * top, pulling down moves it and the header down; releasing past the header height starts a
 * refresh, which holds the header open until finishRefresh.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /**
     * Length in milliseconds of every spinner animation.
     */
    private static final int ANIMATION_DURATION = 250;

    private View contentView;
    private RefreshHeader refreshHeader;
    private View headerView;
    private SimpleMultiPurposeListener multiPurposeListener;

    /**
     * Pixel height of the header, used both as its measured height and as the pull distance that
     * starts a refresh.
     */
    private int headerHeight = ScreenUtils.dpToPx(60f);
    /**
     * The largest spinner is headerHeight times this rate, e.g. a 180px header may be pulled to
     * 450px.
     */
    private float headerMaxDragRate = 2.5f;
    /**
     * Content movement per pixel of finger movement, e.g. a 200px pull moves the content 100px.
     */
    private float dragRate = 0.5f;
    private boolean disableContentWhenRefresh;

    /** How far the content is moved down, in pixels. */
    private int spinner;
    private boolean refreshing;
    /**
     * Holds the running animation, or null once it ends or is cancelled; only one runs at a time.
     */
    private ValueAnimator spinnerAnimator;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * downY and downSpinner are reset when a drag starts, so the content moves from where the drag
     * began, not from the first touch.
     */
    private int downSpinner;
    /**
     * True from the moment checkStartDrag accepts a drag until release; while true, this layout
     * takes the move events.
     */
    private boolean dragging;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Clipping hides the header, which sits above the layout's top edge, until the spinner
        // translates it into view.
        setClipChildren(true);
    }

    /**
     * The old header view is removed before the new one is added, so only one header is ever a
     * child; header must not be null.
     */
    public SmartRefreshLayout setRefreshHeader(RefreshHeader header) {
        if (headerView != null) {
            removeView(headerView);
        }
        refreshHeader = header;
        headerView = header.getView();
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        // Places the new header at the current offset instead of waiting for the next layout.
        moveHeader();
        return this;
    }

    /**
     * Header height in dp; a release past it starts a refresh.
     */
    public SmartRefreshLayout setHeaderHeight(float heightDp) {
        headerHeight = ScreenUtils.dpToPx(heightDp);
        if (headerView != null) {
            // The layout params are changed in place and requestLayout applies the new height on
            // the next measure and layout.
            headerView.getLayoutParams().height = headerHeight;
        }
        requestLayout();
        return this;
    }

    /**
     * How far the header may be dragged, as a multiple of its height.
     */
    public SmartRefreshLayout setHeaderMaxDragRate(float rate) {
        // Read on every drag move and in setSpinner, so it affects the next drag but does not move
        // a header that is already open.
        headerMaxDragRate = rate;
        return this;
    }

    /**
     * How far the content moves per pixel the finger moves.
     */
    public SmartRefreshLayout setDragRate(float rate) {
        dragRate = rate;
        return this;
    }

    /**
     * With true, the content gets no touches while a refresh runs.
     */
    public SmartRefreshLayout setDisableContentWhenRefresh(boolean disable) {
        disableContentWhenRefresh = disable;
        return this;
    }

    /**
     * This layout never bounces the content past its ends on a fling, so false is its only
     * behaviour and the call changes nothing.
     */
    public SmartRefreshLayout setEnableOverScrollBounce(boolean enable) {
        return this;
    }

    public SmartRefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        multiPurposeListener = listener;
        return this;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Opens the header and enters the refreshing state after delayed ms, as if the user had
     * pulled. With notifyListener false only the header shows it, for loads already running.
     */
    public boolean autoRefresh(int delayed, boolean notifyListener) {
        if (refreshing) {
            // The check is made only at call time; startRefresh checks again when the delayed call
            // runs, so two quick calls start only one refresh.
            return false;
        }
        postDelayed(() -> startRefresh(notifyListener), delayed);
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() {
        // The header hears about the finish only if a refresh was running.
        if (refreshing) {
            refreshing = false;
            if (refreshHeader != null) {
                refreshHeader.onRefreshFinish(this);
            }
        }
        // During a drag the finger keeps the offset; the release then decides, and a pull still
        // past headerHeight starts a new refresh.
        if (!dragging) {
            animateSpinnerTo(0);
        }
        return this;
    }

    private void startRefresh(boolean notifyListener) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        // While refreshing, the header rests fully open at headerHeight.
        animateSpinnerTo(headerHeight);
        if (refreshHeader != null) {
            refreshHeader.onRefreshStart(this);
        }
        if (notifyListener && multiPurposeListener != null) {
            // The header is told before the listener, and the listener only for refreshes that
            // should notify it.
            multiPurposeListener.onRefresh(this);
        }
    }

    /**
     * Whether a downward pull may start now. Subclasses add their own conditions.
     */
    protected boolean canPullDown() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findContentView();
    }

    /**
     * The content is the first child that is not the header, which setRefreshHeader adds itself.
     */
    private void findContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                contentView = child;
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentView == null) {
            // Content added in code rather than from a layout.
            findContentView();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The content gets the full inner size and the header gets the inner width at
        // headerHeight; this view takes the spec sizes whatever their mode.
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (contentView != null) {
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        if (headerView != null) {
            headerView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (contentView != null) {
            // Layout always places the content at the padding origin; the current offset is
            // applied afterwards by moveHeader as a translation.
            contentView.layout(left, top, left + contentView.getMeasuredWidth(),
                    top + contentView.getMeasuredHeight());
        }
        if (headerView != null) {
            // The header sits just above the visible area and slides in with the content.
            headerView.layout(left, top - headerHeight, left + headerView.getMeasuredWidth(), top);
        }
        // Re-applies the offset so a new layout does not lose how far the header is open.
        moveHeader();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With content disabled during a refresh, events skip the children and go straight to this
        // layout's own onTouchEvent, so the header can still be dragged.
        if (disableContentWhenRefresh && refreshing && !dragging) {
            return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without both content and header there is nothing to drag, so touches go to the children
        // as usual.
        if (!isEnabled() || contentView == null || headerView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // The starting offset is recorded so a drag on a half-open header continues from
                // where it is.
                downSpinner = spinner;
                dragging = false;
                // A finger on an open header takes it over at once.
                if (spinner > 0 && spinnerAnimator != null && spinnerAnimator.isRunning()) {
                    spinnerAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    // A touch that never became a drag settles the offset at its resting place,
                    // e.g. after an animation that ACTION_DOWN cancelled.
                    animateSpinnerTo(refreshing ? headerHeight : 0);
                }
                dragging = false;
                break;
            default:
                // Any other action, such as a second finger going down, ends the drag state here.
                dragging = false;
                break;
        }
        // Returning true takes over the gesture: the children get a cancel and the rest of the
        // events come to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached after interception, when no child took the touch, or through the refreshing
        // bypass in dispatchTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downSpinner = spinner;
                // Returning true on down keeps the following events coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The content may not have taken the touch, so a drag can also start here.
                checkStartDrag(ev);
                if (dragging) {
                    // E.g. a 180px header allows up to 450px; from downSpinner 0 a 300px pull
                    // gives target 150, clamped between 0 and the maximum.
                    int maxSpinner = (int) (headerHeight * headerMaxDragRate);
                    int target = (int) (downSpinner + (ev.getY() - downY) * dragRate);
                    setSpinner(Math.max(0, Math.min(maxSpinner, target)), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onRelease();
                } else {
                    // A touch that was not a drag only settles the offset at its resting place.
                    animateSpinnerTo(refreshing ? headerHeight : 0);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A drag needs a vertical move beyond the touch slop that is steeper than the horizontal one.
     * Pulling down needs the content at its top and canPullDown, and pushing up needs an open
     * header.
     */
    private void checkStartDrag(MotionEvent ev) {
        if (dragging || contentView == null || headerView == null) {
            return;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            boolean pullDown = dy > 0 && !contentView.canScrollVertically(-1) && canPullDown();
            boolean pushBack = dy < 0 && spinner > 0;
            if (pullDown || pushBack) {
                dragging = true;
                // Resetting the start point here keeps the slop distance from making the content
                // jump.
                downY = ev.getY();
                downSpinner = spinner;
            }
        }
    }

    private void onRelease() {
        if (refreshing) {
            // The refresh keeps running; the header stays open if more than half of it shows, e.g.
            // with 180px, 100 goes back to 180 and 80 closes it.
            animateSpinnerTo(spinner > headerHeight / 2 ? headerHeight : 0);
        } else if (spinner >= headerHeight) {
            startRefresh(true);
        } else {
            animateSpinnerTo(0);
        }
    }

    private void animateSpinnerTo(int target) {
        if (spinnerAnimator != null) {
            // Cancelling first means a new target always replaces any animation still running.
            spinnerAnimator.cancel();
        }
        // Already at the target, no animation is started.
        if (spinner == target) {
            return;
        }
        spinnerAnimator = ValueAnimator.ofInt(spinner, target);
        spinnerAnimator.setDuration(ANIMATION_DURATION);
        spinnerAnimator.setInterpolator(new DecelerateInterpolator());
        // Animated steps pass false, so the listener's pulling callback fires only for finger
        // moves.
        spinnerAnimator.addUpdateListener(animation -> setSpinner((int) animation.getAnimatedValue(), false));
        spinnerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field also runs on cancel, so the isRunning check in
                // onInterceptTouchEvent sees no animator afterwards.
                spinnerAnimator = null;
            }
        });
        spinnerAnimator.start();
    }

    private void setSpinner(int value, boolean byFinger) {
        spinner = value;
        moveHeader();
        if (refreshHeader != null) {
            // extendHeight is the pull allowed past the header, e.g. 180 * (2.5 - 1) = 270px;
            // percent is 1.0 at headerHeight and is kept at 0 when the height is 0.
            int extendHeight = (int) (headerHeight * (headerMaxDragRate - 1));
            float percent = headerHeight == 0 ? 0 : spinner * 1f / headerHeight;
            refreshHeader.onMoving(percent, spinner, headerHeight, extendHeight);
            if (byFinger && multiPurposeListener != null) {
                multiPurposeListener.onHeaderPulling(refreshHeader, percent, spinner, headerHeight, extendHeight);
            }
        }
    }

    /**
     * Both views move by the same offset; with the header laid out headerHeight above the top, a
     * spinner of headerHeight shows it fully.
     */
    private void moveHeader() {
        if (contentView != null) {
            contentView.setTranslationY(spinner);
        }
        if (headerView != null) {
            headerView.setTranslationY(spinner);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator is cancelled so it stops updating a view that has left the window.
        if (spinnerAnimator != null) {
            spinnerAnimator.cancel();
        }
    }
}
