/*
 * Lets headers and listeners ask whether a refresh is running, and end it once loading is done.
 */
package com.calbenor.android.base.smartrefreshlayout.api;

/**
 * A layout that can be pulled down to refresh its content.
 */
public interface RefreshLayout {

    boolean isRefreshing();

    /**
     * Ends the refresh: the header slides away and the content returns to its place.
     */
    RefreshLayout finishRefresh();
}
