/*
 * A reply row. It adds the replied-to user and name, the parent cid of the comment answered and
 * the root cid of the thread's top comment. createComment sets the root cid to the root's cid, or
 * copies it from a reply being answered.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

public class ReplyItem extends CommentItem {
    //string reply_to_user_name
    private String replyToName = "";
    //cid of the root comment
    private String rootCid = "";
    //reply to uid
    private String replyToUserId = "";
    //expanded state
    private boolean expanded = false;
    //cid of the comment replied to
    private String parentCid = "";

    public void setReplyToName(String name) {
        this.replyToName = name;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public void setReplyToUserId(String id) {
        this.replyToUserId = id;
    }

    public String getReplyToUserId() {
        return replyToUserId;
    }

    public void setRootCid(String commentId) {
        this.rootCid = commentId;
    }

    public String getRootCid() {
        return rootCid;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setParentCid(String cid) {
        this.parentCid = cid;
    }

    public String getParentCid() {
        return parentCid;
    }

    /**
     * Adds root cid and replied-to user id to CommentItem's checks of type, vid, cid and user id.
     * Called on a ReplyItem, it never matches a plain CommentItem.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        if (!(obj instanceof ReplyItem)) return false;
        ReplyItem node = (ReplyItem) obj;
        return this.rootCid.equals(node.getRootCid()) && this.replyToUserId.equals(node.getReplyToUserId());
    }
}
