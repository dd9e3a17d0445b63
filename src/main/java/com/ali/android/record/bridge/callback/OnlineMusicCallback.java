/*
 * Receives category or popular music list results; a failure carries no detail.
 */
package com.ali.android.record.bridge.callback;

import com.ali.android.record.bean.OnlineMusicResponse;

public interface OnlineMusicCallback {
    void onSuccess(OnlineMusicResponse response);

    void onFailure();
}
