/*
 * Declares what a pull-down header supplies to its layout. It provides the view to place, redraws
 * on each move reported through onMoving, and is told when a refresh starts and finishes.
 */
package com.calbenor.android.base.smartrefreshlayout.api;

import android.view.View;

/**
 * The view shown above the content of a SmartRefreshLayout while it is pulled down or refreshing.
 */
public interface RefreshHeader {

    /**
     * The view the layout places above its content.
     */
    View getView();

    /**
     * Called on every move of the header, by a finger or an animation. percent is offset /
     * headerHeight, so it passes 1 where a release starts a refresh; extendHeight is how far
     * past headerHeight the header may still be dragged.
     */
    void onMoving(float percent, int offset, int headerHeight, int extendHeight);

    /**
     * Called when a refresh begins. A header may start an animation here that runs until
     * onRefreshFinish.
     */
    void onRefreshStart(RefreshLayout layout);

    void onRefreshFinish(RefreshLayout layout);
}
