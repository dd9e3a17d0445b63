/*
 * A reply entry that keeps every comment field and adds reference ids and a reply-to user. From
 * the added fields, CommentParser reads only replyTo.
 */
package com.calbenor.android.entity.comment;

public class CommentResponseReplyItem extends CommentResponseItem {
    String refroot;
    String refuid;
    /**
     * Null when no reply-to user is given, and then the parsed reply has no reply-to name or id.
     */
    CommentResponseUserItem replyTo;

    public void setRefroot(String refroot) {
        this.refroot = refroot;
    }

    public void setRefuid(String refuid) {
        this.refuid = refuid;
    }

    public void setReplyTo(CommentResponseUserItem replyTo) {
        this.replyTo = replyTo;
    }

    public String getRefroot() {
        return refroot;
    }

    public String getRefuid() {
        return refuid;
    }

    public CommentResponseUserItem getReplyTo() {
        return replyTo;
    }
}
