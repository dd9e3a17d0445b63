/*
 * Switches one frame between a content child and lazily inflated empty, error and loading pages by
 * leaving one child visible and setting the rest GONE. Pages are added as extra children after the
 * content, so showOnly treats them all alike. The listener must be set before a page is first
 * shown: the empty and error callbacks fire only when the page is created, and the content
 * callback only on the first showContent.
 */
package com.calbenor.android.ui.widgets.statelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.vaka.video.R;

/**
 * Shows one of four states in the same place: the content given as this view's child in the
 * layout, or an empty, error or loading page made on first use. Each page is handed once to the
 * OnMultipleStatusListener when it is first shown, so the screen can fill in texts and retry
 * buttons.
 */
public class MultipleStatusView extends FrameLayout {

    /**
     * The first child from the layout XML, or null when the view was declared with no children.
     */
    private View contentView;
    private View emptyView;
    private View errorView;
    private View loadingView;
    /**
     * Set on the first showContent that has a content view, so the content callback runs at most
     * once.
     */
    private boolean contentAnnounced;
    private OnMultipleStatusListener listener;

    public MultipleStatusView(Context context) {
        this(context, null);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    public void setOnMultipleStatusListener(OnMultipleStatusListener listener) {
        this.listener = listener;
    }

    public void showEmpty() {
        if (emptyView == null) {
            emptyView = inflateState(R.layout.multiple_status_empty);
            if (listener != null) {
                listener.OnEmptyViewListener(emptyView);
            }
        }
        showOnly(emptyView);
    }

    public void showError() {
        if (errorView == null) {
            errorView = inflateState(R.layout.multiple_status_error);
            if (listener != null) {
                listener.onErrorViewListener(errorView);
            }
        }
        showOnly(errorView);
    }

    public void showLoading() {
        // The loading page has no listener callback.
        if (loadingView == null) {
            loadingView = inflateState(R.layout.multiple_status_loading);
        }
        showOnly(loadingView);
    }

    public void showContent() {
        if (!contentAnnounced && contentView != null) {
            contentAnnounced = true;
            if (listener != null) {
                listener.onContentViewListener(contentView);
            }
        }
        // With no content child, this hides every child.
        showOnly(contentView);
    }

    private View inflateState(int layoutId) {
        // Inflated against this view to get its layout params, then added as the last child.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(view);
        return view;
    }

    private void showOnly(View shown) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the passed view stays visible, so calls in any order leave at most one page
            // showing.
            child.setVisibility(child == shown ? VISIBLE : GONE);
        }
    }

    public interface OnMultipleStatusListener {
        void OnEmptyViewListener(View emptyView);

        void onErrorViewListener(View errorView);

        void onContentViewListener(View contentView);
    }
}
