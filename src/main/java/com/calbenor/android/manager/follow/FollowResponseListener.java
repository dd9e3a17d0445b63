/*
 * Callback pair through which FollowManager reports either a parsed reply or a request error.
 */
package com.calbenor.android.manager.follow;

public interface FollowResponseListener {
    void onResponseSuccess(FollowResponse apiModel);

    void onResponseFailed(Throwable t);

}
