/*
 * Receives the action picked from a comment's popup menu. Every action except cancel gets the row
 * position and the comment.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;

public interface ICommentTreeItemPopupAction {

    void onActionCopy(int position, CommentItem commentTreeItem);

    void onActionDel(int position, CommentItem commentTreeItem);

    void onActionReply(int position, CommentItem commentTreeItem);

    void onActionResend(int position, CommentItem commentTreeItem);

    void onActionCancel();
}
