/*
 * Describes one user in a follow list; fastjson maps each field to a snake_case JSON key. Follow
 * state is an int flag, and only FOLLOW_STATUS_YES counts as following. The static isFollowing
 * lets callers test a raw flag without an instance, and the instance method delegates to it.
 */
package com.calbenor.android.entity.follow;

import com.alibaba.fastjson.annotation.JSONField;

public class UGCFollow {
    // 关注用户
    public final static int FOLLOW_STATUS_YES = 1;
    // 尚未关注用户
    public final static int FOLLOW_STATUS_NO = 0;

    @JSONField(name = "user_id")
    public String mUserId;

    @JSONField(name = "nickname")
    public String mUserName;

    @JSONField(name = "avatar_url")
    public String mUserAvatar;

    @JSONField(name = "follow_flag")
    public int mFollowFlag;

    @JSONField(name = "gender")
    public String mGender;

    @JSONField(name = "follow_source")
    public String mFollowSource;

    @JSONField(name = "biography")
    public String mBiography;

    /**
     * No-arg constructor leaves every field at its default, so fastjson can create the object and
     * then fill fields from JSON.
     */
    public UGCFollow() {
    }

    public UGCFollow(String userId, String userName, String userAvatar, int followFlag, String gender,
                     String followSource, String bio) {
        mUserId = userId;
        mUserName = userName;
        mUserAvatar = userAvatar;
        mFollowFlag = followFlag;
        mGender = gender;
        mFollowSource = followSource;
        mBiography = bio;
    }

    public boolean isFollowing() {
        return isFollowing(mFollowFlag);
    }

    public static boolean isFollowing(int followFlag) {
        // Any value other than 1 reads as not following, including 0 and unexpected codes such as
        // 2 or -1.
        return followFlag == FOLLOW_STATUS_YES;
    }

    /**
     * Changes only the local flag; the follow state elsewhere is not touched.
     */
    public void setFollowFlag(int flag) {
        mFollowFlag = flag;
    }

    @Override
    public String toString() {
        // The first three strings are wrapped in quotes, but mGender, mFollowSource and mBiography
        // print bare, so a null prints as null.
        return "UGCFollow{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUserAvatar='" + mUserAvatar + '\'' +
                ", mFollowFlag=" + mFollowFlag +
                ", mGender=" + mGender +
                ", mFollowSource=" + mFollowSource +
                ", mBiography=" + mBiography +
                '}';
    }
}
