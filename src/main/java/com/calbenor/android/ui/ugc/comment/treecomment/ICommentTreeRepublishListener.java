/*
 * Reports a resend's outcome: the new comment id, or the error.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

public interface ICommentTreeRepublishListener {
    void onRepublishSuccess(String newCommentID);
    void onRepublishFail(Exception error);
}
