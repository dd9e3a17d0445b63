package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.util.List;

/**
 * Sink a PageLoader reports to: onSuccess with the raw response and its converted models, onFailed
 * with the cause, such as a no-data exception.
 */
public interface DataReceiver {
    void onSuccess(DataObserver.PageRequest request, BaseApiModel model, List<Model> result);
    void onFailed(DataObserver.PageRequest request, Throwable error);
}
