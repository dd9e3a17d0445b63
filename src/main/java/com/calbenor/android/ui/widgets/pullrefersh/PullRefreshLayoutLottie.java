/*
 * Wraps a refresh layout so a refresh can be started either by the user's pull or by code, and
 * tells one listener which of the two it was as an int reason. setRefreshing(true, reason) stores
 * the reason in nextReason before starting the refresh. The refresh callback reads it and resets
 * it to REASON_PULL, so any later pull by hand reports 0.
 */
package com.calbenor.android.ui.widgets.pullrefersh;

import android.content.Context;
import android.util.AttributeSet;

import com.calbenor.android.base.smartrefreshlayout.SmartRefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.listener.SimpleMultiPurposeListener;
import com.calbenor.android.base.smartrefreshlayout.tudourefreshview.MaGeRefreshView;

/**
 * Pull-to-refresh around a list, with the app's refresh header. The screen decides, through
 * OnPullDownListener, when a pull may start, and ends each refresh with setRefreshing(false, ..).
 */
public class PullRefreshLayoutLottie extends SmartRefreshLayout {

    /** Reason given to OnRefreshListener when the user pulled the list down. */
    private static final int REASON_PULL = 0;

    private OnRefreshListener onRefreshListener;
    private OnPullDownListener onPullDownListener;
    /**
     * Read and reset on each refresh callback.
     */
    private int nextReason = REASON_PULL;

    public PullRefreshLayoutLottie(Context context) {
        this(context, null);
    }

    public PullRefreshLayoutLottie(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayoutLottie(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRefreshHeader(new MaGeRefreshView(context, this));
        setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // E.g. setRefreshing(true, 2) makes this call onRefresh(2), and the next pull by
                // hand then gives onRefresh(0).
                int reason = nextReason;
                nextReason = REASON_PULL;
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(reason);
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        onPullDownListener = listener;
    }

    /**
     * false ends a running refresh. true opens the header as refreshing; a reason of 0 or more is
     * then passed to the OnRefreshListener, a negative one only shows the header.
     */
    public void setRefreshing(boolean refreshing, int reason) {
        if (refreshing) {
            // A negative reason leaves nextReason at REASON_PULL.
            nextReason = reason >= 0 ? reason : REASON_PULL;
            // The second argument is false for a negative reason, which is the case the method's
            // doc describes as showing the header only.
            autoRefresh(0, reason >= 0);
        } else {
            finishRefresh();
        }
    }

    @Override
    protected boolean canPullDown() {
        // With no listener set, pulling is always allowed.
        return onPullDownListener == null || onPullDownListener.canPullDown();
    }

    public interface OnRefreshListener {
        void onRefresh(int reason);
    }

    public interface OnPullDownListener {
        /**
         * Whether the list may be pulled down to refresh right now.
         */
        boolean canPullDown();
    }
}
