package com.calbenor.android.ui.ugc.comment;

import java.util.List;

/**
 * Result callback for a paged load. It carries the page index the caller set before starting the
 * request.
 */
public abstract class PagedLoadCallback<T> {

    int pageIndex;

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public abstract void onLoadSuccess(List<T> data);

    public abstract void onLoadFailed(Exception e);
}
