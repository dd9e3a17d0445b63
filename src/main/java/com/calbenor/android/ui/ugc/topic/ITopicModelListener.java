/*
 * Callbacks that report whether TopicModel parsed the launching intent successfully.
 */
package com.calbenor.android.ui.ugc.topic;

public interface ITopicModelListener {
    void onIntentParseSuccess();

    void onIntentParseFail();
}
