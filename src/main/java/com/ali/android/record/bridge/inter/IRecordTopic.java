/*
 * Asks for video tag suggestions for a text, answered through RecordTopicCallback.
 */
package com.ali.android.record.bridge.inter;

import com.ali.android.record.bridge.callback.RecordTopicCallback;

public interface IRecordTopic {

    void getSuggestionVideoTag(String text, RecordTopicCallback callback);

}
