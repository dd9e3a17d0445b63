/*
 * Receives a PasterResponse on success; a failure carries no error detail.
 */
package com.ali.android.record.bridge.callback;

import com.ali.android.record.bean.PasterResponse;

public interface RecordPasterCallback {
    void onSuccess(PasterResponse response);
    void onFailure();
}
