/*
 * Bean for a comment's user. uid, avatar and nick are stored and returned unchecked, so each may
 * be null.
 */
package com.calbenor.android.entity.comment;

/**
 * The author of a comment, or the user a reply answers.
 */
public class CommentResponseUserItem {
    private String uid;
    private String avatar;
    private String nick;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getUid() {
        return uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNick() {
        return nick;
    }
}
