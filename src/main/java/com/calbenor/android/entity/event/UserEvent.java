/*
 * Carries a status code, MSG_USER_LOGIN or MSG_USER_LOGOUT, given at construction. The user is set
 * separately and stays null until setUser is called.
 */
package com.calbenor.android.entity.event;

import com.calbenor.android.entity.user.User;

/**
 * Posted when the user logs in or out; after a login it carries the new user.
 */
public class UserEvent implements BaseEvent {
    public static final int MSG_USER_LOGIN = 1;
    public static final int MSG_USER_LOGOUT = 2;

    public int mStatus;
    private User user;

    public UserEvent(int msg) {
        mStatus = msg;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
