/*
 * Reports a follow change for one user id. isFollowing treats flag 1 as following and every other
 * value as not following.
 */
package com.calbenor.android.entity.event;

public class UGCFollowEvent implements BaseEvent {
    public String mUesrId;
    public int mFollowFlag;

    public UGCFollowEvent(String userId, int followFlag) {
        mUesrId = userId;
        mFollowFlag = followFlag;
    }

    public boolean isFollowing() {
        return mFollowFlag == 1;
    }
}
