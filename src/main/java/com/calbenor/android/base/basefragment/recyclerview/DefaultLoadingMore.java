/*
 * Footer for a loading list, inflated from feed_loading_footer. The loading_image frame is shown
 * while a page loads and hidden when loading ends, and a failure hides it after a 500 ms delay.
 * Retry clicks on the loagind_rootview child are passed on with debouncing, and the LoadingView
 * animation is started each time the footer is attached to a window.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.widget.loading.LoadingView;

public class DefaultLoadingMore extends LinearLayout implements IFooterView {
    public DefaultLoadingMore(Context context) {
        this(context, null, 0);
    }

    public DefaultLoadingMore(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private FrameLayout loadingImg;
    private LoadingView loadingView;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds the
     * view.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadingImg.setVisibility(GONE);
        }
    };

    public DefaultLoadingMore(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.feed_loading_footer, this);
        loadingImg = (FrameLayout) findViewById(R.id.loading_image);
        loadingView = (LoadingView) findViewById(R.id.loadingView);

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setOnRetryClickLisetner(final View.OnClickListener lisetner) {
        // A null listener still installs the wrapper, so clicks then do nothing.
        ViewUtils.setChildClickListenerDebounced(DefaultLoadingMore.this, R.id.loagind_rootview, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lisetner != null) {
                    lisetner.onClick(v);
                }
            }
        });
    }

    @Override
    public void setChangeEndLoadingLayout() {
        loadingImg.setVisibility(GONE);//加载结束 隐藏动画
    }

    @Override
    public void setChangeLoadingLayout() {
        loadingImg.setVisibility(VISIBLE);//开始加载显示动画
    }

    @Override
    public void setChangeLoadingRefreshFailLayout() {
        // Removing first means repeated failures within 500 ms restart the delay instead of
        // queuing several hides.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadingView != null) {
            loadingView.startAnimation();
        }
    }

}
