/*
 * Base of every comment row, holding the video id and the comment type. The type stays -1 until it
 * is set. equals matches any CommentNode with the same type and video id and ignores subclass
 * fields.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

public class CommentNode {
    //string vid
    private String vid = "";
    //int commentType
    private int commentType = -1;

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }

    public int getCommentType() {
        return commentType;
    }

    public void setVid(String id) {
        vid = id;
    }

    public String getVid() {
        return vid;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CommentNode)) return false;
        CommentNode node = (CommentNode) obj;
        return this.commentType == node.commentType && this.vid.equals(node.getVid());
    }
}
