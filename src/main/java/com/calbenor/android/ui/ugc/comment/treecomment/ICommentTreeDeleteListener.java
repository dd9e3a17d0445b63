/*
 * Reports a deletion's outcome: a list of items with a group position, or the error.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import java.util.List;

public interface ICommentTreeDeleteListener<T> {
    void onDeleteSuccess(List<T> items,int groupPos);
    void onDeleteFail(Exception e);
}
