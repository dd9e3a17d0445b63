/*
 * Drives an error page for the web view. It locates the image, text, retry button and progress
 * holder inside the given layout, shows them together for a load failure, hides them again and
 * tracks whether the page is up. Taps on retry go to the EmptyListener with -1 as the error type.
 * The constructor must run before any show or hide call, because it resolves every view those
 * calls touch.
 */
package com.calbenor.android.webview.manager;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;

public  class EmptyPageManager {
    /**
     * 错误页挂载的page
     */
    private LinearLayout errorPage;
    private ImageView errorImage;
    private TextView errorText;
    private FrameLayout retryButton;
    private View progressHolder;
    private EmptyListener listener;
    /**
     * Set true by both show methods and false by both hide methods; isShowing reports it.
     */
    private boolean showing=false;

    public interface EmptyListener{
        public void onRetryClick(int errorDetType);
    }

    public EmptyPageManager(LinearLayout errorPage, EmptyListener listener) {
        this.errorPage = errorPage;
        this.listener=listener;
        initViews();
    }
    private void initViews(){
        // View.findViewById also matches the view itself, so the passed layout may be the error
        // page or a container holding it; the field is replaced by the view that is found.
        errorPage = (LinearLayout) errorPage.findViewById(R.id.wb_error_page);
        errorImage = (ImageView) errorPage.findViewById(R.id.wb_error_image);
        errorText = (TextView) errorPage.findViewById(R.id.wb_error_text);
        retryButton = (FrameLayout) errorPage.findViewById(R.id.wb_error_btn);
        progressHolder = errorPage.findViewById(R.id.wb_progress_holder);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, a retry tap does nothing.
                if (listener!=null){
                    listener.onRetryClick(-1);
                }
            }
        });
    }

    /**
     * 显示加载失败的UI
     */
    public void showLoadError() {
        showing=true;
        // Each child is made visible again because hideAllViews may have hidden it.
        retryButton.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        progressHolder.setVisibility(View.VISIBLE);
        errorImage.setBackgroundResource(R.drawable.bg_load_error);
        errorText.setText("加载失败,请重试");
        errorPage.setVisibility(View.VISIBLE);
    }

    /**
     * 网络重试，显示retry view
     */
    public void showRetryError() {
        // Sets up the same views, image and text as showLoadError.
        showing=true;
        retryButton.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        progressHolder.setVisibility(View.VISIBLE);
        errorImage.setBackgroundResource(R.drawable.bg_load_error);
        errorText.setText("加载失败,请重试");
        errorPage.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏错误页面
     */
    public void hideError() {
        showing=false;
        // Only the container is hidden; the children keep their visibility for the next show.
        errorPage.setVisibility(View.GONE);
    }
    /**
     * 隐藏所有view
     */
    public void hideAllViews() {
        showing=false;
        retryButton.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE for the other children, keeps the progress holder's space in the
        // layout.
        progressHolder.setVisibility(View.INVISIBLE);
        errorPage.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return showing;
    }

}
