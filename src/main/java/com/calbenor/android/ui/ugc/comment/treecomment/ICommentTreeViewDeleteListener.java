/*
 * Reports a comment view deletion with group and child positions, the deleted count, and an
 * empty-view refresh flag.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

public interface ICommentTreeViewDeleteListener<T> {
    void onDeleteSuc(int groupPos, int childPos, int delCount,T groupCommentTreeItem, boolean needRefreshNoCommentView);
    void onDeleteFail(Exception e);
}
