package com.calbenor.android.base.smartrefreshlayout.listener;

import com.calbenor.android.base.smartrefreshlayout.api.RefreshHeader;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;

/**
 * Listener for the events of a SmartRefreshLayout. Every callback does nothing by default, so
 * users override only what they need.
 */
public class SimpleMultiPurposeListener {

    /**
     * A finger is pulling the header down. The arguments are those of RefreshHeader.onMoving.
     */
    public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight,
                                int extendHeight) {
    }

    /**
     * A refresh has started, either released by the user or started with notification by
     * autoRefresh. The listener loads and then calls finishRefresh.
     */
    public void onRefresh(RefreshLayout refreshLayout) {
    }
}
