package com.calbenor.android.ui.ugc.comment.treecomment.model;

import java.util.List;

/**
 * 评论关闭，更多监听
 */
public interface ICommentTreeMoreCloseListener<T> {

    /**
     * 点击关闭回调
     */
    void onCloseItemClickHandled(int groupPosition, int position, List<T> list);

    /**
     * 点击更多回调
     */
    void onMoreItemClickHandled(int groupPosition, int position, int previewItem, List<T> list);
}
