/*
 * Wraps one friend entry with payload type T, a source type code and, optionally, a VakaContact
 * record. Both factories build only TYPE_CONTACT entries around a Contact. isFollowing, isVakaUser
 * and getVakaUserId all read vakaContact, and a missing record means not following and no user id.
 */
package com.calbenor.android.entity.firends;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 好友列表实体
 */
public class FriendInfo<T> {
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_FACEBOOK = 2;


    public static FriendInfo<Contact> buildContactFriend(@NonNull Contact data) {
        FriendInfo<Contact> friendInfo = new FriendInfo<>();
        friendInfo.type = TYPE_CONTACT;
        friendInfo.data = data;
        return friendInfo;
    }

    /**
     * @param vakaContact :是vaka用户时的vaka数据
     */
    public static FriendInfo<Contact> buildContactFriend(@NonNull Contact data, VakaContact vakaContact) {
        FriendInfo<Contact> friendInfo = new FriendInfo<>();
        friendInfo.type = TYPE_CONTACT;
        friendInfo.data = data;
        friendInfo.vakaContact = vakaContact;
        return friendInfo;
    }

    public int type;

    public VakaContact vakaContact;

    public boolean isFollowing() {
        // Null-safe: a missing record reads as not following instead of throwing.
        return vakaContact != null && vakaContact.follow;
    }

    public boolean isVakaUser(){
        // Also false when the id is an empty string, because TextUtils.isEmpty treats null and ""
        // alike.
        return !TextUtils.isEmpty(getVakaUserId());
    }

    public String getVakaUserId() {
        // A missing record and the id "0" both map to null, so "0" never counts as a real user in
        // isVakaUser.
        if (vakaContact == null || "0".equals(vakaContact.vakaUserId)) {
            return null;
        }
        return vakaContact.vakaUserId;
    }

    public T data;
}
