/*
 * Receives the model a page reports as changed, relayed through DetailListFragment.onModelUpdate.
 */
package com.calbenor.android.detail;

import com.calbenor.android.base.basefragment.model.Model;

public interface IVideoModelUpdateListener {
    void onVideoModelUpdate(Model videoModel);
}
