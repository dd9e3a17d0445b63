/*
 * Receives hashtag suggestions; its failure method is onFail, not onFailure.
 */
package com.ali.android.record.bridge.callback;

import com.ali.android.record.bean.HashTagSugResponse;

public interface RecordTopicCallback {
    void onSuccess(HashTagSugResponse response);

    void onFail();
}
