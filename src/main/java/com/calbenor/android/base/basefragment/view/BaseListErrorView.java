/*
 * A full-size overlay that inflates an error layout and shows one of three states: network error,
 * empty list or custom. Each state has a message, an image and an optional retry row. Callers
 * either store an ErrorCustomInfo with setErrorCustomInfo and then call showError(ErrorType), or
 * pass the info or a bare click listener through the two-argument showError overloads, which
 * replace the stored info before delegating. The stored info decides whether the retry row shows
 * and which listener it gets. hideError only hides this view and keeps the stored info for the
 * next showError.
 */
package com.calbenor.android.base.basefragment.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.model.ErrorCustomInfo;
import com.calbenor.base.language.widget.TextView;
import com.calbenor.base.util.ViewUtils;

public class BaseListErrorView extends FrameLayout {
    private ImageView errorImageView;
    private ImageView retryImageView;
    private TextView msgTextView;
    private TextView retryTextView;
    private LinearLayout retry_rl;
    /**
     * Shared by all showError overloads. The two-argument ones replace it; otherwise it is kept
     * across calls, so a later showError(ErrorType) reuses whatever was last set.
     */
    private ErrorCustomInfo errorCustomInfo;

    public BaseListErrorView(@NonNull Context context) {
        this(context, null);
    }

    public BaseListErrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout as children of this FrameLayout and looks up the child views once, so
     * showError can update them without searching again.
     */
    public BaseListErrorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.baselist_error_view, this);
        errorImageView = (ImageView) findViewById(R.id.image_error);
        retryImageView = (ImageView) findViewById(R.id.retry_img);
        msgTextView = (TextView) findViewById(R.id.tv_message);
        retryTextView = (TextView) findViewById(R.id.tv_retry);
        retry_rl = (LinearLayout) findViewById(R.id.retry_rl);
    }

    public void hideError() {
        setVisibility(View.GONE);
    }

    public void setErrorCustomInfo(ErrorCustomInfo errorCustomInfo) {
        this.errorCustomInfo = errorCustomInfo;
    }

    /**
     * Builds a fresh info holding only the retry listener and discards any info set earlier, so
     * earlier custom texts and images are lost. The retry row's visibility then follows visRetry
     * as that constructor sets it.
     */
    public void showError(ErrorType errorType, View.OnClickListener retryClick) {
        errorCustomInfo = new ErrorCustomInfo("", "", 0, 0, retryClick);
        showError(errorType);
    }

    public void showError(ErrorType errorType, ErrorCustomInfo customInfo) {
        errorCustomInfo = customInfo;
        showError(errorType);
    }

    public void showError(ErrorType errorType) {
        // The retry row is shown only when an info exists and its visRetry flag is set. A null
        // info hides the row for every error type.
        if (errorCustomInfo == null || !errorCustomInfo.visRetry) {
            retry_rl.setVisibility(View.GONE);
        } else {
            retry_rl.setVisibility(View.VISIBLE);
        }


        // NET and EMPTY set the message, retry text and image every time, because the same view is
        // reused across states and values from a prior call would otherwise remain.
        switch (errorType) {
            case NET:
                retryImageView.setVisibility(View.GONE);
                msgTextView.setText(com.calbenor.base.R.string.g_network_error);
                retryTextView.setText(com.calbenor.base.R.string.g_retry);
                errorImageView.setImageResource(R.drawable.bg_load_error);
                // The listener is attached to the retry row by id through the debounced helper.
                // With no listener, whatever an earlier call attached stays in place.
                if (null != errorCustomInfo && null != errorCustomInfo.errorClickListener) {
                    ViewUtils.setChildClickListenerDebounced(this, R.id.retry_rl, errorCustomInfo.errorClickListener);
                }

                break;
            case EMPTY:
                retryImageView.setVisibility(View.GONE);
                msgTextView.setText(com.calbenor.base.R.string.ugc_author_video_empty);
                errorImageView.setImageResource(R.drawable.bg_load_empty);
                retryTextView.setText(com.calbenor.base.R.string.g_retry);
                if (null != errorCustomInfo && null != errorCustomInfo.errorClickListener) {
                    ViewUtils.setChildClickListenerDebounced(this, R.id.retry_rl, errorCustomInfo.errorClickListener);
                }

                break;
            // Custom falls back to the EMPTY message and image when the info leaves them empty or
            // zero. An empty retryMsg keeps the retry text from the previous call. With a null
            // info nothing changes here except the final visibility.
            case Custom:

                if (errorCustomInfo != null) {
                    if (!TextUtils.isEmpty(errorCustomInfo.errorMsg)) {
                        msgTextView.setText(errorCustomInfo.errorMsg);
                    } else {
                        msgTextView.setText(com.calbenor.base.R.string.ugc_author_video_empty);
                    }

                    if (!TextUtils.isEmpty(errorCustomInfo.retryMsg)) {
                        retryTextView.setText(errorCustomInfo.retryMsg);
                    }

                    if (errorCustomInfo.errorImgRes != 0) {
                        errorImageView.setImageResource(errorCustomInfo.errorImgRes);
                    } else {
                        errorImageView.setImageResource(R.drawable.bg_load_empty);
                    }

                    // The retry icon shows only for a nonzero resource id, e.g. retryImgRes 0
                    // hides it and any other id shows that drawable.
                    if (errorCustomInfo.retryImgRes != 0) {
                        retryImageView.setVisibility(View.VISIBLE);
                        retryImageView.setImageResource(errorCustomInfo.retryImgRes);
                    } else {
                        retryImageView.setVisibility(View.GONE);
                    }


                    if (null != errorCustomInfo.errorClickListener) {
                        ViewUtils.setChildClickListenerDebounced(this, R.id.retry_rl, errorCustomInfo.errorClickListener);
                    }
                }
                break;
        }
        // Visibility is set last, so the view appears only after all children are updated.
        setVisibility(View.VISIBLE);
    }

    public enum ErrorType {
        NET,
        EMPTY,
        Custom
    }
}
