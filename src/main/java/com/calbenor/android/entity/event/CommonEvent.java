/*
 * Wraps one status code in a public mutable field, normally one of the two profile-update MSG_
 * constants.
 */
package com.calbenor.android.entity.event;

public class CommonEvent implements BaseEvent {
    public static final int MSG_USER_UPDATE_PROFILE_SUCC = 1;
    public static final int MSG_USER_UPDATE_PROFILE_FAIL = 2;

    public int mStatus;

    public CommonEvent(int msg) {
        mStatus = msg;
    }

}
