/*
 * Fetches the online sticker list through MGHttpManager and relays the outcome to the caller's
 * RecordPasterCallback from the HTTP callback, through one eagerly created instance.
 */
package com.calbenor.android.record.impl;

import com.ali.android.record.bean.PasterResponse;
import com.ali.android.record.bridge.callback.RecordPasterCallback;
import com.ali.android.record.bridge.inter.IRecordPaster;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.base.common.MGHttpCallback;

/**
 * desc: 贴纸加载
 */
public class RecordPasterLoader implements IRecordPaster {
    private static final RecordPasterLoader INSTANCE = new RecordPasterLoader();

    public static RecordPasterLoader getInstance() {
        return INSTANCE;
    }

    private RecordPasterLoader() {

    }

    /**
     * 加载贴纸内容
     *
     * @param callback
     */
    @Override
    public void getOnlinePaster(final RecordPasterCallback callback) {
        MGHttpManager.getInstance().fetchPasterList(new MGHttpCallback() {
            @Override
            public void handleResponse(Object response) {
                // The response object is cast to PasterResponse, so any other type would throw a
                // ClassCastException here.
                deliverResponse((PasterResponse) response);
            }

            // A null response or a null callback is dropped silently, so in that case the caller
            // gets neither onSuccess nor onFailure.
            public void deliverResponse(PasterResponse response) {
                if (response != null && callback != null) {
                    callback.onSuccess(response);
                }
            }

            // Failures tell the callback through onFailure without passing the Throwable on.
            @Override
            public void onResponseFail(Throwable error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
