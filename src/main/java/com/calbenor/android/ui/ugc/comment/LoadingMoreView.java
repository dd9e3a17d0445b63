/*
 * Builds a loading-more footer on first use, with a minimum height of 100dp, and shows or hides it
 * together with its inner loading view. Every public method inflates first, so the footer can be
 * fetched, shown or hidden in any order.
 */
package com.calbenor.android.ui.ugc.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ScreenUtils;

/**
 * load more view
 */
public class LoadingMoreView {
    private Context context;
    private View lottieView;
    private View rootView;

    public LoadingMoreView(Context context) {
        this.context = context;
    }

    public View getRootView() {
        ensureInflated();
        return rootView;
    }

    public void showLoading() {
        ensureInflated();
        rootView.setVisibility(View.VISIBLE);
        lottieView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        ensureInflated();
        rootView.setVisibility(View.GONE);
        // The footer is set to GONE so it takes no space, while the inner view is only INVISIBLE
        // and keeps its place inside the footer.
        lottieView.setVisibility(View.INVISIBLE);
    }

    private void ensureInflated() {
        if (rootView == null) {
            // Inflating with a null parent leaves the layout params to whichever container later
            // adds rootView.
            rootView = LayoutInflater.from(context).inflate(R.layout.loading_more_lottie, null);
            rootView.setMinimumHeight(ScreenUtils.dpToPx(100.0F));
            lottieView = rootView.findViewById(R.id.loading_view);
        }
    }
}
