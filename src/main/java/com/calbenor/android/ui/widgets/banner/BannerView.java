/*
 * Turns the pages of a ViewPager, found by id after inflation, on a timer. One Runnable, posted on
 * this view, moves forward one page and posts itself again while autoScroll is set. A touch down
 * removes the pending post, and up or cancel schedules a new one, so the full interval restarts
 * after every touch. Attaching reschedules and detaching removes it. setAdapter and
 * resetCurrentPosition rely on onFinishInflate having found the pager.
 */
package com.calbenor.android.ui.widgets.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alibaba.vaka.video.R;

/**
 * Frame around the banner ViewPager (the child with id viewPager) that turns the pages by
 * itself every few seconds. A finger on the banner pauses the turning, and it stops while the
 * view is off the window.
 */
public class BannerView extends FrameLayout {

    private static final long AUTO_SCROLL_INTERVAL = 3000;

    private ViewPager viewPager;
    private boolean autoScroll;
    /**
     * Always the same instance, so removeCallbacks finds any pending post.
     */
    private final Runnable nextPageTask = this::showNextPage;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = findViewById(R.id.viewPager);
    }

    public void setAdapter(BannerPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    /**
     * Moves the pager to the first item near the middle of its endless page range, so it can be
     * swiped both ways: the page index is a multiple of count.
     */
    public void resetCurrentPosition(int count) {
        if (viewPager.getAdapter() == null || count <= 0) {
            return;
        }
        int total = viewPager.getAdapter().getCount();
        // For example, total 1000 and count 3 give middle 500. Since 500 % 3 is 2, the pager goes
        // to item 498.
        int middle = total / 2;
        viewPager.setCurrentItem(middle - middle % count, false);
    }

    public void startAutoScroll() {
        autoScroll = true;
        scheduleNextPage();
    }

    private void scheduleNextPage() {
        // Removing first keeps at most one post pending, however often this is called.
        removeCallbacks(nextPageTask);
        if (autoScroll) {
            postDelayed(nextPageTask, AUTO_SCROLL_INTERVAL);
        }
    }

    private void showNextPage() {
        // With one page or none nothing moves, but the task still posts itself again.
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
        scheduleNextPage();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(nextPageTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scheduleNextPage();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This resumes only if startAutoScroll has set autoScroll.
        scheduleNextPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPageTask);
        super.onDetachedFromWindow();
    }
}
