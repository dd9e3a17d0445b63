package com.calbenor.android.ui.ugc.comment.treecomment.model;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.ui.ugc.comment.ICommentCountListener;
import com.calbenor.android.ui.ugc.comment.PagedLoadCallback;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeDeleteListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreePublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeRepublishListener;

/**
 * Model operations behind the tree comment list. T is the item type handed to the listeners.
 * Loading, publishing, republishing and deleting report their results through the given listener
 * rather than a return value. The more and close clicks return a group's full reply list or its
 * shortened preview.
 */
public interface ICommentTreeModelAction<T> {
    /**
     * 更新视频id
     *
     * @param videoInfo video info
     */
    void updateVideoInfo(MGVideoInfo videoInfo);

    /**
     * 获取评论条数
     */
    void getCommentCountFromServer(ICommentCountListener commentCountListener);

    /**
     * 刷新评论
     *
     * @param listener 评论回调监听
     */
    void refresh(PagedLoadCallback<T> listener);

    /**
     * 翻页
     *
     * @param loadCursor 控制字段
     * @param listener   评论回调监听
     */
    void loadMore(String loadCursor, final PagedLoadCallback<T> listener);


    /**
     * 刷新评论
     *
     * @param headCids     评论id
     * @param listener 评论回调监听
     */
    void refreshWithHeadCids(String headCids, PagedLoadCallback<T> listener);

    /**
     * 发表评论
     *
     * @param content  内容
     * @param listener 评论操作监听
     */
    void publishComment(String content, CommentItem replyCommentItem, final ICommentTreePublishListener<T> listener);

    /**
     * 重新发表评论
     */
    void republish(CommentItem commentItem, final ICommentTreeRepublishListener listener);

    /**
     * 删除评论
     */
    void deleteComment(int position, CommentItem commentItem, final ICommentTreeDeleteListener<T> listener);

    /**
     * 点击更多点点点的时候返回
     *
     * @param position 位置
     * @param markerItem 评论
     * @param listener 回调
     */
    void moreItemClick(int position, T markerItem, final ICommentTreeMoreCloseListener<T> listener);

    /**
     * 点击关闭的时候返回
     *
     * @param position 位置
     * @param markerItem 评论
     * @param listener 回调
     */
    void closeItemClick(int position, T markerItem, final ICommentTreeMoreCloseListener<T> listener);
}
