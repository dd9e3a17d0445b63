/*
 * Sends follow and unfollow requests for a user id through the shared MGHttpManager and passes
 * each outcome to a caller-supplied FollowResponseListener. Each call builds a fresh string map of
 * form fields and hands it to the HTTP manager with an anonymous callback, which forwards success
 * or failure unchanged. FollowManager keeps no state beyond its single instance.
 */
package com.calbenor.android.manager.follow;

import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.HashMap;
import java.util.Map;

public class FollowManager {

    private static FollowManager instance;

    public static FollowManager getInstance() {
        // The null check and the creation both run while holding the class lock, so two threads
        // making the first call together still end up with one instance.
        synchronized (FollowManager.class) {
            if (instance == null) {
                synchronized (FollowManager.class) {
                    instance = new FollowManager();
                }
            }
        }
        return instance;
    }

    private FollowManager() {
    }


    public void follow(String followingUid, int followSource, final FollowResponseListener listener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("following_uid", followingUid);
        // The source code is sent as text, so 3 becomes "3".
        map.put("follow_source", followSource + "");
        // The listener is used in both callbacks without a null check, so callers must pass a
        // non-null one.
        MGHttpManager.getInstance().addFollow(map, new MGHttpCallback<FollowResponse>() {

            @Override
            public void handleResponse(FollowResponse response) {
                listener.onResponseSuccess(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                listener.onResponseFailed(t);
            }
        });
    }

    public void unfollow(String followingUid, final FollowResponseListener listener) {
        Map<String, String> map = new HashMap<String, String>();
        // Only the target id is sent, and the reply is parsed as the same FollowResponse type, so
        // one listener type serves both follow and unfollow.
        map.put("following_uid", followingUid);
        MGHttpManager.getInstance().deleteFollow(map, new MGHttpCallback<FollowResponse>() {
            @Override
            public void handleResponse(FollowResponse t) {
                listener.onResponseSuccess(t);
            }

            @Override
            public void onResponseFail(Throwable t) {
                listener.onResponseFailed(t);
            }
        });
    }
}
