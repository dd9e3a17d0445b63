/*
 * A single comment row in the comment tree, holding the author, content, time, like state and
 * publish status, on top of CommentNode's video id and type. Root comments are plain CommentItems
 * and replies are ReplyItems. An end-marker row is a CommentItem with only its type set.
 * CommentTreeModel moves a new comment's publish status from pending to success or failure in its
 * request callbacks.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

import android.text.TextUtils;

public class CommentItem extends CommentNode {

    /**
     * Values for CommentNode's commentType. A node starts at -1, which matches none of them.
     */
    public static final int COMMENT_TYPE_ROOT = 0;
    public static final int COMMENT_TYPE_REPLY = 1;
    public static final int COMMENT_TYPE_END_MARKER = 4;
    /**
     * Returned by the tree helper's insertComment when a reply's root row is not found.
     */
    public static final int INVALID_INDEX = -1;
    //status
    public static final int PUBLISH_STATUS_FAIL = 1;
    public static final int PUBLISH_STATUS_SUCCESS = 2;
    public static final int PUBLISH_STATUS_ING = 3;

    //string cid
    private String cid = "";
    //string content
    private String content = "";
    //string time
    private String time = "";
    //string userId
    private String userId = "";
    //string userName
    private String userName = "";
    //string avatar_url
    private String avatarUrl = "";

    /**
     * Starts at 0, which is none of the PUBLISH_STATUS values. createComment sets
     * PUBLISH_STATUS_ING for a comment made locally.
     */
    private int publishStatus = 0;

    private boolean liked;

    private int likeCount;

    //string ref text
    private String refText;

    public void setCid(String id) {
        this.cid = id;
    }

    public String getCid() {
        return cid;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public String getContent() {
        return content;
    }

    public void setTime(String tm) {
        this.time = tm;
    }

    public String getTime() {
        return time;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setPublishStatus(int publishStatus) {
        this.publishStatus = publishStatus;
    }

    public int getPublishStatus() {
        return publishStatus;
    }

    /**
     * Returns false with no change when already liked. Otherwise it sets liked and raises the
     * count, first clamping a negative count to 0, so a count of -2 becomes 1.
     */
    public boolean like() {
        if (liked) {
            return false;
        }
        liked = true;
        if (likeCount < 0) {
            likeCount = 0;
        }
        likeCount++;
        return true;
    }

    /**
     * Returns true only when the item was liked. The count is lowered but never below 0, so a
     * count of 0 stays 0 while liked turns false.
     */
    public boolean unlike() {
        if (liked) {
            liked = false;
            if (likeCount > 0) {
                likeCount--;
            }
            return true;
        }
        return false;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Sets the flag alone and leaves likeCount as it is, unlike like() and unlike().
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Stores the value as given, with no clamping.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setRefText(String refText) {
        this.refText = refText;
    }

    public String getRefText() {
        return refText;
    }

    /**
     * Needs CommentNode equality (same type and vid) and then the same cid and user id. Two
     * pending comments of one user both have an empty cid and so compare equal.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof CommentItem)) {
            return false;
        }
        CommentItem node = (CommentItem) obj;
        return cid.equals(node.getCid()) && userId.equals(node.getUserId());
    }

    /**
     * Builds a one-line text of the fields. The ref part is added only when refText is non-empty.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("vid:")
                .append(getVid())
                .append(",")
                .append("cid:")
                .append(cid)
                .append(",")
                .append("commentType:")
                .append(getCommentType())
                .append(",")
                .append("userId:")
                .append(userId)
                .append(",")
                .append("userName:")
                .append(userName).append(",")
                .append("like:")
                .append(liked)
                .append(",")
                .append("likeCount:")
                .append(likeCount)
                .append(",");
        if (!TextUtils.isEmpty(refText)) {
            result.append("ref:")
                    .append(refText)
                    .append(",");
        }
        result.append("time:")
                .append(time).append(",")
                .append("content:")
                .append(content);
        return result.toString();
    }
}
