package com.calbenor.android.ui.ugc.comment;

import java.util.List;

/**
 * Result callback for a paged load. It carries the page action the caller set before starting the
 * request.
 */
public abstract class PagedLoadCallback<T> {

    int pageAction;

    public void setPageAction(int pageAction) {
        this.pageAction = pageAction;
    }

    public int getPageAction() {
        return pageAction;
    }

    public abstract void onLoadSuccess(List<T> data);

    public abstract void onLoadFailed(Exception e);
}
