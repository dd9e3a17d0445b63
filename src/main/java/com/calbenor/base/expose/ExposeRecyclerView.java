/*
 * A RecyclerView that owns an ExposeTracker over its own children while it is attached to a
 * window. startTrack and stopTrack start or pause the periodic checks, and both do nothing while
 * the view is detached.
 */
package com.calbenor.base.expose;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ExposeRecyclerView extends RecyclerView {

    public static final String TAG = "ExposeRecyclerView";

    private ExposeTracker<RecyclerView> mExposeTracker;


    public ExposeRecyclerView(Context context) {
        super(context);
    }

    public ExposeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExposeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach creates a fresh tracker, and attach alone schedules no checks, so startTrack
        // must still be called.
        mExposeTracker = new ExposeTracker<>();
        mExposeTracker.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mExposeTracker != null) {
            mExposeTracker.detach();
        }
        // Dropping the tracker turns startTrack and stopTrack into no-ops until the next attach.
        mExposeTracker = null;
    }

    public void startTrack() {
        if (mExposeTracker != null) {
            mExposeTracker.start();
        }
    }

    public void stopTrack() {
        if (mExposeTracker != null) {
            mExposeTracker.stop();
        }
    }
}
