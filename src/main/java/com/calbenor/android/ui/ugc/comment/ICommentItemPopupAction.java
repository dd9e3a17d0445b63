/*
 * Callbacks for a comment popup menu: copy the text, reply to the author, delete by index and id,
 * or cancel.
 */
package com.calbenor.android.ui.ugc.comment;

public interface ICommentItemPopupAction {
    void onActionCopy(String comment);

    void onActionReply(String commentAccountId, String commentNickName);

    void onActionDel(int commentIndex, String commentId);

    void onActionCancel();
}
