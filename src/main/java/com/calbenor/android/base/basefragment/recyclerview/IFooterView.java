/*
 * Contract for a list footer: it exposes its view, switches between loading, finished and failed
 * looks, and takes a retry click listener.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.view.View;

public interface IFooterView {

    View getView();

    void setChangeEndLoadingLayout();

    void setChangeLoadingLayout();

    void setChangeLoadingRefreshFailLayout();

    void setOnRetryClickLisetner(View.OnClickListener onRetryClickLisetner);
}
