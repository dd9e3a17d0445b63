/*
 * Callbacks that mark when a topic request starts and when its result arrives.
 */
package com.calbenor.android.ui.ugc.topic;

public interface ITopicRequestStateListener {
    void onRequestStart();

    void onRequestResult();
}
