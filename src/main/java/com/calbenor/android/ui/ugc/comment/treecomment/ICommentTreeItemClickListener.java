/*
 * Callbacks for taps on a comment row: plain and long clicks, clicks on the commenter, and like
 * toggles, which receive a LikeCallback for the outcome.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import android.view.View;

import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;

public interface ICommentTreeItemClickListener {
    void onItemClickListener(int position, CommentItem item);
    void onItemLongClickListener(int position, View view, CommentItem item);
    void onCommentUserClickListener(int groupPosition, CommentItem item, boolean isLongClick);
    void onItemLikeClick(int position, boolean isLiked, CommentItem item, CommentTreePublishManager.LikeCallback listener);
}
