/*
 * Polls a bound RecyclerView every 200 ms and marks each item's ExposeInfo as exposed once it has
 * stayed at least 80% visible for more than 500 ms with its resources loaded. start posts pollTask
 * through AppHolder, and each run checks the attached children and reposts itself while the
 * polling flag holds. Models are found on child views through the ViewTags model tag. Items whose
 * positions leave the visible range are reset through the adapter, and this reset works only for a
 * BaseRecyclerAdapter. The expected order is bind, then start, and then stop or release.
 */
package com.calbenor.android.base.basefragment.expose;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calbenor.android.adapter.BaseRecyclerAdapter;
import com.calbenor.android.base.basefragment.util.ViewTags;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.expose.ExposeInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * 曝光跟踪器
 */

public class ExposeTracker {

    private static ExposeTracker instance;

    private WeakReference<RecyclerView> recyclerView;
    private WeakReference<RecyclerView.Adapter> adapter = null;

    // 上次检查时可见的位置
    private Set<Integer> exposedPositions = new HashSet<>();

    // 轮询动作标识
    private volatile boolean polling = false;

    // 曝光检查的频率，轮询间隔时间
    private final static int POLL_INTERVAL = 200;

    // 检查可见性使用的临时变量
    private static Rect visibleRect = new Rect();

    public static ExposeTracker getInstance() {
        if (instance == null) {
            instance = new ExposeTracker();
        }
        return instance;
    }

    /**
     * Resets every item's exposure state, because the old state belongs to whatever list was
     * tracked before.
     */
    public void bind(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        this.recyclerView = new WeakReference<>(recyclerView);
        this.adapter = new WeakReference<>(adapter);

        resetAllExpose();
    }

    /**
     * Removing first means a repeated start keeps a single poll loop instead of queueing a second
     * one.
     */
    public void start() {
        polling = true;
        AppHolder.removeCallbacks(pollTask);
        AppHolder.postDelayed(pollTask, POLL_INTERVAL);
    }

    /**
     * Clears all exposure state, so items already exposed count again after the next start.
     */
    public void stop() {
        polling = false;
        AppHolder.removeCallbacks(pollTask);

        resetAllExpose();
    }

    public void release() {
        polling = false;
        AppHolder.removeCallbacks(pollTask);

        if (recyclerView != null) {
            recyclerView.clear();
            recyclerView = null;
        }

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * Checks the flag on each run, so a run that was already posted stops after stop or release
     * instead of rescheduling itself.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            checkVisibleItems();
            AppHolder.postDelayed(pollTask, POLL_INTERVAL);
        }
    };

    /**
     * Rebuilds the visible position set on each poll. Example: if positions 3–7 were visible last
     * time and 5–9 now, then 3 and 4 stay in the old set and are reset.
     */
    private void checkVisibleItems() {
        if (recyclerView == null || recyclerView.get() == null) return;

        // 保存上次可见的位置，追踪曝光变化
        Set<Integer> lastExposedPositions = exposedPositions;
        // The old set is kept apart so the positions that dropped out can be found after the new
        // range is recorded.
        exposedPositions = new HashSet<>();

        RecyclerView rv = recyclerView.get();

        int firstVisibleIndex = 0, lastVisibleIndex = 0;
        int count = rv.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = rv.getChildAt(i);
            // The first and last attached children give the position range; every child is still
            // checked on its own by checkView.
            if (i == 0) firstVisibleIndex = rv.getChildLayoutPosition(childView);
            else if (i == count - 1) {
                lastVisibleIndex = rv.getChildLayoutPosition(childView);
            }

            checkView(childView);
        }

        // 当前可见卡片映射，移除历史已曝光卡片，剩余的就是曝光消失的卡片
        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            exposedPositions.add(i);
            lastExposedPositions.remove(i);
        }

        // 重置曝光消失的卡片
        if (adapter != null && adapter.get() != null) {
            RecyclerView.Adapter ad = adapter.get();
            for (Integer position : lastExposedPositions) {
                // Skips positions outside the current item count, such as when the list has shrunk
                // since the last poll.
                if (position >= 0 && position < ad.getItemCount()) {
                    if (ad instanceof BaseRecyclerAdapter) {
                        Model model = (Model) ((BaseRecyclerAdapter) ad).getItem(position);
                        handleExpose(model, false);
                    }
                }
            }
        }
    }

    /**
     * 单条数据曝光
     */
    private static void checkView(View attachView) {
        if (attachView == null) return;
        Model model = ViewTags.getModel(attachView);
        if (model == null) {
            return;
        }
        // Models that are already exposed are skipped, so they stay exposed until their position
        // leaves the range or stop is called.
        if (!model.getExposeInfo().isExposed) {
            // 卡片模型 && 没有曝光
            boolean isVisible = isVisibleEnough(attachView, 0.8f);
            // 处理曝光逻辑
            updateExpose(model, isVisible);
        }
    }

    /**
     * 处理一个数据可见性
     */
    private static void handleExpose(Model model, boolean isVisible) {
        if (model == null) {
            return;
        }
        updateExpose(model, isVisible);
    }

    /**
     * A small state machine driven by successive polls. Not visible resets everything, so a partly
     * hidden item restarts its timer. The first visible poll records a timestamp. Later visible
     * polls expose the item once 500 ms have passed. With polls 200 ms apart, that is the third
     * poll after marking, if resLoaded is true by then.
     */
    private static void updateExpose(Model model, boolean isVisible) {
        if (model == null) {
            return;
        }
        ExposeInfo info = model.getExposeInfo();

        if (!isVisible) {
            resetExpose(info);
        } else if (!info.isVisible) {
            markVisible(info);
        } else if (!info.isExposed) {
            // 持续可见超过500毫秒且资源已加载才算曝光
            if (System.currentTimeMillis() > info.visiableTs + 500) {
                if (info.isResLoaded()) {
                    markExposed(info);
                }
            }
        }
    }

    /**
     * Example: a view 400 px tall with 330 px on screen gives 0.825, which passes at 0.8; with 300
     * px it gives 0.75, which fails.
     */
    private static boolean isVisibleEnough(View view, float visibleHeightPercent) {
        if (view == null) {
            return false;
        }
        int viewMeasuredHeight = view.getHeight();
        // A zero height would divide by zero below, so views that are not yet laid out count as
        // not visible.
        if (viewMeasuredHeight <= 0) {
            return false;
        }

        // visibleRect is a shared scratch rect that each call overwrites before reading it.
        boolean intersect = view.getGlobalVisibleRect(visibleRect);
        float percentVisible = visibleRect.height() * 1f / viewMeasuredHeight;

        return intersect && (percentVisible >= visibleHeightPercent);
    }

    private static void resetExpose(ExposeInfo signals) {
        signals.isVisible = false;
        signals.visiableTs = 0;
        signals.isExposed = false;
    }

    private static void markVisible(ExposeInfo signals) {
        signals.isVisible = true;
        signals.visiableTs = System.currentTimeMillis();
    }

    /**
     * The listener is called once per exposure, since checkView skips the model after isExposed is
     * set.
     */
    private static void markExposed(ExposeInfo signals) {
        signals.isExposed = true;
        if (signals.exposeListener != null) {
            signals.exposeListener.onExpose();
        }
    }

    /**
     * Does nothing when no adapter is bound or when the adapter is not a BaseRecyclerAdapter,
     * apart from clearing the position set.
     */
    private void resetAllExpose() {
        if (adapter == null || adapter.get() == null) return;
        RecyclerView.Adapter ada = adapter.get();
        if (ada instanceof BaseRecyclerAdapter) {
            BaseRecyclerAdapter ad = (BaseRecyclerAdapter) ada;
            int count = ada.getItemCount();
            for (int i = 0; i < count; i++) {
                Model model = (Model) ad.getItem(i);
                handleExpose(model, false);
            }
        }
        exposedPositions.clear();
    }
}
