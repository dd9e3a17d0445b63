/*
 * flag true means commenting is allowed, and msg holds the text to show otherwise. Both default to
 * false and null.
 */
package com.calbenor.android.entity.comment;

/**
 * Whether the current user may comment on a video, and the reason shown when not.
 */
public class QueryCommentResponse {
    private boolean flag;
    private String msg;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }
}
