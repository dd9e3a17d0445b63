/*
 * Drives the comment tree of one video. It sends list, publish, republish and delete requests
 * through MGHttpManager and keeps the row list in CommentTreeModelHelper in step with the answers.
 * updateVideoInfo must come first, because list requests and publishComment do nothing useful
 * while no video is set. Only one list request runs at a time, guarded by requesting, and a
 * generation counter drops list answers that arrive after a video switch. Publishing inserts a
 * pending row before the request and settles it when the server answers.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.entity.comment.CommentResponseAddDel;
import com.calbenor.android.entity.comment.CommentResponseItem;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.comment.ICommentCountListener;
import com.calbenor.android.ui.ugc.comment.PagedLoadCallback;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeDeleteListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreePublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeRepublishListener;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.List;

public class CommentTreeModel implements ICommentTreeModelAction<CommentItem> {
    /**
     * True while a list request is in flight, and list requests and publishComment are refused
     * while it is set. It is cleared by the matching callback or by updateVideoInfo.
     */
    private boolean requesting = false;
    /**
     * Raised on each video switch. A list callback whose captured value differs returns without
     * touching requesting or the rows.
     */
    private int requestGeneration = 0;
    private MGVideoInfo videoInfo;
    /**
     * Owns the row list shared by all operations here, plus the published count.
     */
    private CommentTreeModelHelper treeHelper = new CommentTreeModelHelper();

    @Override
    public void getCommentCountFromServer(ICommentCountListener commentCountListener) {

    }

    @Override
    public void moreItemClick(int position, CommentItem markerItem, ICommentTreeMoreCloseListener<CommentItem> listener) {
        handleMoreClick(position, markerItem, listener);
    }

    @Override
    public void closeItemClick(int position, CommentItem markerItem, ICommentTreeMoreCloseListener<CommentItem> listener) {
        handleCloseClick(position, markerItem, listener);
    }

    @Override
    public void updateVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        treeHelper.clear();
        requestGeneration++;
        requesting = false;
    }

    @Override
    public void refresh(PagedLoadCallback<CommentItem> listener) {
        // Action 0 sends an empty cursor. mergeList replaces all rows with a non-empty result, or
        // appends an end marker when the result is empty.
        requestComments(0, "", "", listener);
    }

    @Override
    public void loadMore(String loadCursor, PagedLoadCallback<CommentItem> listener) {
        // Action 3 appends the page below the current rows, or an end marker when the page is
        // empty.
        requestComments(3, loadCursor, "", listener);
    }

    @Override
    public void refreshWithHeadCids(String headCid, PagedLoadCallback<CommentItem> listener) {
        // Action 6 is merged like action 0. headCid is sent as the head cids of the request.
        requestComments(6, "", headCid, listener);

    }

    @Override
    public void publishComment(
            String content, CommentItem replyCommentItem, final ICommentTreePublishListener<CommentItem> listener) {
        // While a list request runs or no video is set, the listener gets a -1 failure and nothing
        // is inserted.
        if (requesting || isVideoInfoMissing()) {
            if (listener != null) {
                listener.onPublishFail(-1, new RuntimeException("requesting server,please try later"));
            }
            return;
        }
        // The pending item is inserted and shown before the request is sent. The item itself is
        // kept, so the callbacks find its row again even after other inserts moved it.
        final int position = addPendingComment(content, replyCommentItem, listener);
        final CommentItem pendingItem = treeHelper.getComment(position);
            // A null replyCommentItem sends the comment as a root with an empty parent cid.
            MGHttpManager.getInstance().addComment(videoInfo.getId(), videoInfo.getOwnerId(), content, replyCommentItem != null ? replyCommentItem.getCid() : "", new MGHttpCallback<CommentResponseAddDel>() {

                @Override
                public void handleResponse(CommentResponseAddDel comment) {
                    // indexOf returns -1 once the row is gone, for example after a non-empty
                    // refresh cleared the rows. onPublishSuccess then ignores the answer.
                    onPublishSuccess(treeHelper.indexOf(pendingItem), comment, listener);
                }

                @Override
                public void onResponseFail(Throwable e) {
                    // When the row is gone, the listener still gets onPublishFail with index -1.
                    onPublishFailure(treeHelper.indexOf(pendingItem), (Exception) e, listener);
                }
            });

    }

    @Override
    public void republish(CommentItem commentItem, final ICommentTreeRepublishListener listener) {
        MGHttpManager.getInstance().addComment(videoInfo.getId(), videoInfo.getOwnerId(),
                commentItem.getContent(), commentItem instanceof ReplyItem ? ((ReplyItem) commentItem).getParentCid() : "", new MGHttpCallback<CommentResponseAddDel>() {

                    @Override
                    public void handleResponse(CommentResponseAddDel comment) {
                        listener.onRepublishSuccess(comment.getCid());
                    }

                    @Override
                    public void onResponseFail(Throwable e) {
                        listener.onRepublishFail((Exception) e);
                    }
                });
    }

    @Override
    public void deleteComment(int position, final CommentItem commentItem, final ICommentTreeDeleteListener<CommentItem> listener) {
        if (commentItem.getPublishStatus() == CommentItem.PUBLISH_STATUS_FAIL) {
            //not in server, delete locally.
            CommentResponseAddDel def = new CommentResponseAddDel();
            // deleteLocally does not read this response; it is built only to fit the call.
            def.setStatus(0);
            deleteLocally(commentItem, def, listener);
            return;
        }
            // Rows are removed only after the server answers. On failure they stay as they are and
            // the listener gets onDeleteFail.
            MGHttpManager.getInstance().delComment(videoInfo.getId(), commentItem.getCid(), new MGHttpCallback<CommentResponseAddDel>() {
                @Override
                public void handleResponse(CommentResponseAddDel response) {
                    deleteLocally(commentItem, response, listener);
                }


                @Override
                public void onResponseFail(Throwable e) {
                    notifyDeleteFailure((Exception) e, listener);
                }
            });
    }

    public void handleMoreClick(int position, CommentItem markerItem, ICommentTreeMoreCloseListener<CommentItem> listener) {
        ReplyItem replyItem = (ReplyItem) markerItem;
        // markerItem must be a ReplyItem. Its root's index is the group start, and indexOfGroup
        // throws if that root is gone. -1 is passed as previewItem.
        int groupStartPos = treeHelper.indexOfGroup(replyItem);
        // Returns the root plus every reply directly after it, for expanding the group.
        listener.onMoreItemClickHandled(groupStartPos, position, -1, treeHelper.getGroup(groupStartPos));
    }

    public void handleCloseClick(int position, CommentItem markerItem, ICommentTreeMoreCloseListener<CommentItem> listener) {
        ReplyItem replyItem = (ReplyItem) markerItem;
        int groupStartPos = treeHelper.indexOfGroup(replyItem);
        // Returns the root plus at most three replies that follow it. Like handleMoreClick, it
        // needs a ReplyItem and throws when the root row is missing.
        listener.onCloseItemClickHandled(groupStartPos, position, treeHelper.getGroupPreview(groupStartPos));
    }

    /**
     * A refused call returns silently, and the listener is never called.
     */
    private void requestComments(int action, String loadCursor, String headCids, PagedLoadCallback<CommentItem> listener) {
        if (requesting || isVideoInfoMissing()) {
            return;
        }
        requesting = true;
        // The action is stored on the listener, and handleCommentsResponse reads it back to parse
        // and merge.
        listener.setPageAction(action);
        final int generation = requestGeneration;
            MGHttpManager.getInstance().fetchCommentList(videoInfo.getId(), loadCursor, headCids, new MGHttpCallback<BaseDataApiModel<List<CommentResponseItem>>>() {

                @Override
                public void handleResponse(BaseDataApiModel<List<CommentResponseItem>> model) {
                    if (generation != requestGeneration) {
                        return;
                    }
                    // Cleared before handling, so the listener may start the next request from
                    // onLoadSuccess.
                    requesting = false;
                    handleCommentsResponse(model, listener);
                }

                @Override
                public void onResponseFail(Throwable e) {
                    if (generation != requestGeneration) {
                        return;
                    }
                    requesting = false;
                    notifyLoadFailure((Exception) e, listener);
                }
            });
    }

    /**
     * Action 2 drops the last parsed item before merging. For an empty page of action 0, 3 or 6,
     * mergeList also adds the end marker to this same list, so the listener receives it unless the
     * rows already end with one.
     */
    private void handleCommentsResponse(BaseDataApiModel<List<CommentResponseItem>> response, PagedLoadCallback<CommentItem> listener) {
        if (listener != null) {
            List<CommentItem> items = treeHelper.parseResponse(response.getData(), listener.getPageAction());
            treeHelper.mergeList(items, listener.getPageAction());
            listener.onLoadSuccess(items);
        }
    }

    private void notifyLoadFailure(Exception e, PagedLoadCallback<CommentItem> listener) {
        if (listener != null) {
            listener.onLoadFailed(e);
        }
    }

    /**
     * Removes the item from the helper's rows; a root is removed together with the replies right
     * after it. The published count is lowered by the number removed, and the listener gets the
     * removal position and a copy of the remaining rows.
     */
    private void deleteLocally(final CommentItem commentItem, CommentResponseAddDel comment, final ICommentTreeDeleteListener<CommentItem> listener) {
        treeHelper.deleteAndAdjust(videoInfo.getId(), commentItem, (
                position, commentItems) -> {
            notifyDeleteSuccess(listener, position, commentItems);
        });
    }

    private static void notifyDeleteSuccess(ICommentTreeDeleteListener<CommentItem> listener, int position, List<CommentItem> commentItems) {
        if (listener != null) {
            listener.onDeleteSuccess(commentItems, position);
        }
    }

    private void notifyDeleteFailure(Exception e, ICommentTreeDeleteListener<CommentItem> listener) {
        if (listener != null) {
            listener.onDeleteFail(e);
        }
    }

    /**
     * A root goes to row 0. A reply goes right after the replies that follow its root. The
     * position is -1 when the reply's root is not in the rows, and onPublishStart still receives
     * that -1.
     */
    private int addPendingComment(String content, CommentItem replyCommentItem, final ICommentTreePublishListener<CommentItem> listener) {
        CommentItem commentItem = treeHelper.createComment(videoInfo.getId(), content, replyCommentItem);
        int position = treeHelper.insertComment(commentItem);
        if (listener != null) {
            listener.onPublishStart(position, commentItem);
        }
        return position;
    }

    private void onPublishSuccess(final int position, final CommentResponseAddDel data, final ICommentTreePublishListener<CommentItem> listener) {
        CommentItem commentItem = treeHelper.getComment(position);
        // Ignored unless the item at that position still exists and is still pending.
        if (commentItem == null || commentItem.getPublishStatus() != CommentItem.PUBLISH_STATUS_ING) {
            return;
        }
        commentItem.setPublishStatus(CommentItem.PUBLISH_STATUS_SUCCESS);
        // The server cid replaces the pending item's empty cid, so later deletes and replies send
        // it.
        commentItem.setCid(data.getCid());
        if (listener != null) {
            listener.onPublishSuccess(position, commentItem);
        }
        // Each confirmed publish raises publishedCount by one.
        treeHelper.incrementPublishedCount(videoInfo.getId());
    }

    private void onPublishFailure(int index, Exception e, final ICommentTreePublishListener<CommentItem> listener) {
        CommentItem item = treeHelper.getComment(index);
        if (item == null || item.getPublishStatus() != CommentItem.PUBLISH_STATUS_ING) {
            // A missing or non-pending item is left as is; the listener still hears of the failure.
            if (listener != null) {
                listener.onPublishFail(index, e);
            }
            return;
        }
        // A failed row can then be removed by deleteComment without a request.
        item.setPublishStatus(CommentItem.PUBLISH_STATUS_FAIL);
        if (listener != null) {
            listener.onPublishFail(index, e);
        }
    }

    private boolean isVideoInfoMissing() {
        return videoInfo == null;
    }

}
