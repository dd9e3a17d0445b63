/*
 * Periodically checks the direct children of a weakly held ViewGroup. It marks an IExposeView
 * child's ExposeInfo as exposed, and calls its listener, once at least half the child's height has
 * stayed on screen for 500 ms with resources loaded. Call attach, then start; each tick checks and
 * reschedules itself until stop or detach sets paused. Infos that drop out of the children between
 * ticks are reset, so they can expose again.
 */
package com.calbenor.base.expose;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * 检测当前屏幕内view的曝光  根据用户可见检测
 */
public class ExposeTracker<T extends ViewGroup> {

    /**
     * Given the 500 ms dwell, a view that is first timed on one tick is exposed about two ticks
     * later if it stays visible.
     */
    private final static int CHECK_INTERVAL = 250;
    private final static int MSG_CHECK_EXPOSURE = 256;

    private WeakReference<T> groupRef;
    /**
     * Holds the infos found on the previous check; each check replaces this set and compares the
     * new one against it.
     */
    private Set<ExposeInfo> trackedInfos;
    /**
     * TrackHandler reads this both before checking and before rescheduling, so pausing stops the
     * loop even when it happens from within a check.
     */
    private volatile boolean paused;

    private final TrackHandler handler = new TrackHandler();
    private final Rect visibleRect = new Rect();

    private T getGroup() {
        return groupRef != null ? groupRef.get() : null;
    }

    public void start() {
        paused = false;
        // Removing pending messages first keeps only one check loop running when start is called
        // more than once.
        handler.removeMessages(MSG_CHECK_EXPOSURE);
        handler.sendEmptyMessageDelayed(MSG_CHECK_EXPOSURE, CHECK_INTERVAL );
        resetAll(false);
    }

    public void stop() {
        paused = true;
        handler.removeMessages(MSG_CHECK_EXPOSURE);
        resetAll(false);
    }

    public void attach(T group) {
        paused = false;
        groupRef = new WeakReference<>(group);
    }

    public void detach() {
        paused = true;
        handler.removeMessages(MSG_CHECK_EXPOSURE);
        // Passing true also clears every child's listener, so detached infos stop holding their
        // callbacks.
        resetAll(true);
        if (groupRef != null) {
            groupRef.clear();
        }
        groupRef = null;
    }


    class TrackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (!paused) {
                checkExposure();
            }
            if (!paused) {
                sendEmptyMessageDelayed(MSG_CHECK_EXPOSURE, CHECK_INTERVAL);
            }
        }
    }

    private void checkExposure() {
        T viewGroup = getGroup();
        if (viewGroup == null) {
            return;
        }

        Set<ExposeInfo> lastTrackedInfos = trackedInfos;
        trackedInfos = new HashSet<>();

        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = viewGroup.getChildAt(i);

            ExposeInfo info = findExposeInfo(view);
            if (info != null) {
                exposeIfVisible(view);
                trackedInfos.add(info);
            }
        }
        // removeAll drops every old info that equals one found now. The rest are no longer among
        // the children and are reset to not visible.
        if (lastTrackedInfos != null && !lastTrackedInfos.isEmpty()) {
            lastTrackedInfos.removeAll(trackedInfos);
            if (!lastTrackedInfos.isEmpty()) {
                for (ExposeInfo unExposedInfo : lastTrackedInfos) {
                    updateExposeState(unExposedInfo, false);
                }
            }

        }
    }

    public ExposeInfo findExposeInfo(View view) {
        if (!IExposeView.class.isInstance(view)) {
            return null;
        }
        return ((IExposeView) view).getExposeInfo();
    }

    private void exposeIfVisible(View view) {
        ExposeInfo exposeInfo = findExposeInfo(view);
        // Infos that are already exposed are skipped, so a view fires at most once until it is
        // reset.
        if (exposeInfo != null && !exposeInfo.isExposed) {
            // 判断view是否达到曝光范围
            boolean visibleNow = isViewVisibleRatio(view, 0.5f);
            updateExposeState(exposeInfo, visibleNow);
        }
    }

    private void updateExposeState(ExposeInfo exposeInfo, boolean visible) {
        if (exposeInfo == null) {
            return;
        }
        boolean isVisiable = visible;
        if (!isVisiable) {
            exposeInfo.setVisible(false);
            exposeInfo.setExposed(false);
            exposeInfo.setVisiableTs(0);
            return;
        }

        // The first visible tick only starts the timer; exposure is decided on a later tick.
        if(!exposeInfo.isVisible()) {
            exposeInfo.setVisiableTs(SystemClock.elapsedRealtime());
            exposeInfo.setVisible(true);
            return;
        }

        if (!exposeInfo.isExposed()) {
            long startTs = exposeInfo.getVisiableTs();
            long currentTs = SystemClock.elapsedRealtime();
            if (startTs <= 0) {
                return;
            }
            // 可见持续半秒且资源已加载才算曝光
            long showTerm = 500;
            // For example, a view visible since 10000 ms and checked at 10500 ms gives 500, which
            // is enough. If resources are not loaded yet, nothing changes and the next tick tries
            // again.
            if (currentTs - startTs >= showTerm) {
                boolean resLoaded = exposeInfo.isResLoaded();
                if (resLoaded) {
                    exposeInfo.setExposed(true);
                    if (exposeInfo.getExposeListener() != null) {
                        exposeInfo.getExposeListener().onExpose();
                    }
                }
            }
        }
    }

    // 判断view内容区域是否达到指定比例
    private boolean isViewVisibleRatio(final View view, final float ratio) {
        if (view == null) {
            return false;
        }

        boolean visible = false;

        final int height = view.getHeight();
        // A zero height, as before layout, counts as not visible, which also avoids dividing by
        // zero.
        if (height <= 0) {
            return false;
        }

        boolean achievedHeightRatio = false;
        // getGlobalVisibleRect returns false when no part of the view is on screen. Otherwise
        // visibleRect holds the on-screen part, so 120 of 200 px gives 0.6, which passes 0.5.
        if (view.getGlobalVisibleRect(visibleRect)) {
            visible = true;

            final float visibleHeightRatio
                    = visibleRect.height() * 1.0f / height;
            achievedHeightRatio
                    = visibleHeightRatio >= ratio;
        }

        return visible && (achievedHeightRatio);
    }

    private void resetAll(boolean resetListener) {
        T viewGroup = getGroup();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View view = viewGroup.getChildAt(i);

                ExposeInfo info = findExposeInfo(view);
                if (info != null) {
                    updateExposeState(info, false);
                    if (resetListener) {
                        info.setExposeListener(null);
                    }
                }
            }
        }
        if (trackedInfos != null) {
            trackedInfos.clear();
        }
    }
}
