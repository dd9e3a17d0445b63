/*
 * Holds one comment entry from a comment response, including its author and any replies.
 * CommentParser reads it only through the getters to build display items.
 */
package com.calbenor.android.entity.comment;

import java.util.List;

public class CommentResponseItem {

    /**
     * Compared with 1 by CommentParser; 1 means liked and any other value means not liked.
     */
    private int isLike;
    private String cid;
    private String body;
    /**
     * Kept as a string and passed unchanged into the display item's time.
     */
    private String tm;
    /**
     * CommentParser does not read this field; it takes the author's id from userinfo.
     */
    private String uid;
    private String vid;
    /**
     * May be null, in which case the parsed item gets no user id, avatar or name.
     */
    private CommentResponseUserItem userinfo;
    private String ref;

    private int likeNum;

    /**
     * May be null or empty, in which case CommentParser adds no replies after this comment.
     */
    private List<CommentResponseReplyItem> replys;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setReplys(List<CommentResponseReplyItem> replys) {
        this.replys = replys;
    }

    public String getCid() {
        return cid;
    }

    public String getBody() {
        return body;
    }

    public String getTm() {
        return tm;
    }

    public String getUid() {
        return uid;
    }

    public String getVid() {
        return vid;
    }

    public void setUserinfo(CommentResponseUserItem userinfo) {
        this.userinfo = userinfo;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public int getIsLike() {
        return isLike;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public CommentResponseUserItem getUserinfo() {
        return userinfo;
    }

    public List<CommentResponseReplyItem> getReplys() {
        return replys;
    }
}
