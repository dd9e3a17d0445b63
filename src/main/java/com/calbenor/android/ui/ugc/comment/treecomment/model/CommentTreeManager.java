/*
 * Connects a comment data source, a flat row list and a paging cursor for the comments of one
 * video. Each load passes the page through filterComments, which caps every group at three replies
 * plus a load-more marker and records root cids on the cursor. The result is added to the row list
 * and then handed to the caller's callback. Publish, delete and the more and close clicks go to
 * the data source first and change rows only in its callbacks, so the indices reported to
 * listeners belong to the updated list. updateVideoInfo swaps in an empty list and cursor together
 * with the new video.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.ui.ugc.comment.PagedLoadCallback;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeDeleteListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreePublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeRepublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeViewDeleteListener;

import java.util.ArrayList;
import java.util.List;

public class CommentTreeManager {
    /**
     * Data source that loads pages and carries out publish, republish, delete and the more and
     * close clicks.
     */
    private ICommentTreeModelAction<CommentItem> action = new CommentTreeModel();
    /**
     * Paging state. Its display text is sent with loadMore and is set to the last root cid of each
     * filtered page. Its text takes the first root cid of a refresh and, through
     * setTextWithDefault, the cid of each published comment.
     */
    private CommentDraft cursor = new CommentDraft();
    private CommentTreeList commentList = new CommentTreeList();

    public void updateVideoInfo(MGVideoInfo videoInfo) {
        action.updateVideoInfo(videoInfo);
        // The rows and paging cursor of the previous video go with it.
        commentList = new CommentTreeList();
        cursor = new CommentDraft();
    }

    public void refreshComments(final PagedLoadCallback<CommentItem> callback) {
        action.refresh(new PagedLoadCallback<CommentItem>() {
            @Override
            public void onLoadSuccess(List<CommentItem> data) {
                // A refresh appends its filtered page to the current rows instead of replacing
                // them. Callers get the filtered page, not the raw data.
                List<CommentItem> filterData = filterComments(data, true, true, "");
                commentList.addComments(filterData);
                if (callback != null) {
                    callback.onLoadSuccess(filterData);
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                if (callback != null) {
                    callback.onLoadFailed(e);
                }
            }
        });
    }

    public void loadMoreComments(final PagedLoadCallback<CommentItem> callback) {
        // The display text, the last root cid seen in earlier pages, is passed to the source with
        // each call.
        action.loadMore(cursor.getDisplayText(), new PagedLoadCallback<CommentItem>() {
            @Override
            public void onLoadSuccess(List<CommentItem> data) {
                List<CommentItem> filterData = filterComments(data, false, true, "");
                commentList.addComments(filterData);
                if (callback != null) {
                    callback.onLoadSuccess(filterData);
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                if (callback != null) {
                    callback.onLoadFailed(e);
                }
            }
        });
    }

    public void refreshHeadComments(final String cid, final PagedLoadCallback<CommentItem> callback) {
        // Passing cid as keptCid keeps that reply listed even past the three-reply cap, and the
        // filtered rows go in at the top. Because firstRefresh is true, this page also overwrites
        // the cursor's text and display text.
        action.refreshWithHeadCids(cid, new PagedLoadCallback<CommentItem>() {
            @Override
            public void onLoadSuccess(List<CommentItem> data) {
                List<CommentItem> filterData = filterComments(data, true, true, cid);
                commentList.insertComments(0, filterData);
                if (callback != null) {
                    callback.onLoadSuccess(filterData);
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                if (callback != null) {
                    callback.onLoadFailed(e);
                }
            }
        });
    }

    public void publishComment(String content, CommentItem replyCommentItem, final ICommentTreePublishListener<CommentItem> listener) {
        action.publishComment(content, replyCommentItem, new ICommentTreePublishListener() {
            // Row of the published item, looked up again when the reply arrives, since later
            // inserts or a refresh may have moved it. It is -1 before the start callback runs, or
            // when the item is not in the list.
            private int position = -1;
            private CommentItem item;

            @Override
            public void onPublishStart(int from, Object content) {
                // content is cast to CommentItem because this inner listener is raw.
                handlePublishStart(from, (CommentItem) content);
            }

            public void handlePublishStart(int from, CommentItem commentItem) {
                item = commentItem;
                // insertComment returns -1 when the reply's root is not listed, and that value is
                // reported as is.
                position = commentList.insertComment(commentItem);
                if (listener != null) {
                    listener.onPublishStart(position, commentItem);
                }
            }

            @Override
            public void onPublishSuccess(int from, Object content) {
                handlePublishSuccess(from, (CommentItem) content);
            }

            public void handlePublishSuccess(int from, CommentItem commentItem) {
                position = commentList.indexOf(item);
                if (listener != null) {
                    listener.onPublishSuccess(position, commentItem);
                }
                cursor.setTextWithDefault(commentItem.getCid());
                // Reset so a later callback on this listener without a new start reports -1
                // instead of a stale row.
                resetPosition();
            }

            @Override
            public void onPublishFail(int from, Exception ex) {
                // Nothing removes the failed row here; only its current index is reported, and
                // position is not reset.
                position = commentList.indexOf(item);
                if (listener != null) {
                    listener.onPublishFail(position, ex);
                }
            }

            private void resetPosition() {
                position = -1;
            }
        });
    }

    /**
     * Results pass straight through; no rows change.
     */
    public void republishComment(CommentItem commentItem, final ICommentTreeRepublishListener listener) {
        action.republish(commentItem, new ICommentTreeRepublishListener() {
            @Override
            public void onRepublishSuccess(String cid) {
                if (listener != null) {
                    listener.onRepublishSuccess(cid);
                }
            }

            @Override
            public void onRepublishFail(Exception ex) {
                if (listener != null) {
                    listener.onRepublishFail(ex);
                }
            }
        });
    }

    /**
     * position must still be the row index of commentItem when the source answers, since
     * removeComment deletes the row at that index. The success callback to listener comes from
     * removeComment after the rows have changed. On failure only onDeleteFail is called and the
     * rows stay as they were.
     */
    public void deleteComment(final int position, CommentItem commentItem, final ICommentTreeViewDeleteListener<CommentItem> listener) {
        action.deleteComment(position, commentItem, new ICommentTreeDeleteListener<CommentItem>() {
            @Override
            public void onDeleteSuccess(List<CommentItem> searchResults, int status) {
                commentList.removeComment(position, searchResults, status, listener);
            }

            @Override
            public void onDeleteFail(Exception ex) {
                if (listener != null) {
                    listener.onDeleteFail(ex);
                }
            }
        });
    }

    public boolean isAllLoaded() {
        return commentList.isEndReached();
    }

    /**
     * groupItem must be a ReplyItem of the group, because it is cast to find the root. groupList
     * is expected to hold the root first: a type 3 row is appended, the group's expanded flags are
     * cleared and counted, and the whole group is swapped for groupList. The listener gets flags +
     * 1 in the position slot, so with two expanded replies it gets 3. The outer position parameter
     * is shadowed inside the callback.
     */
    public void handleMoreClick(final int position, final CommentItem groupItem, ICommentTreeMoreCloseListener<CommentItem> listener) {
        action.moreItemClick(position, groupItem, new ICommentTreeMoreCloseListener<CommentItem>() {
            @Override
            public void onMoreItemClickHandled(int where, int clickPosition, int position, List<CommentItem> groupList) {
                ReplyItem off = new ReplyItem();
                off.setCommentType(3);
                off.setRootCid(groupList.get(0).getCid());
                groupList.add(off);

                int pos = commentList.indexOfParent((ReplyItem) groupItem);
                int flags = commentList.takeChildFlagCount(pos);
                commentList.replaceChildren(pos, groupList);
                listener.onMoreItemClickHandled(where, clickPosition, flags + 1, groupList);
            }

            @Override
            public void onCloseItemClickHandled(int where, int status, List<CommentItem> groupList) {
                // A more click must be answered only through onMoreItemClickHandled; this branch
                // throws.
                throw new RuntimeException("close click listener can't be call here");
            }
        });
    }

    /**
     * The group is found by the cid of groupList's first row rather than by groupItem. A type 2
     * marker closes it, and the group's index is reported as where.
     */
    public void handleCloseClick(final int position, final CommentItem groupItem, final ICommentTreeMoreCloseListener<CommentItem> listener) {
        action.closeItemClick(position, groupItem, new ICommentTreeMoreCloseListener<CommentItem>() {
            @Override
            public void onMoreItemClickHandled(int where, int status, int position, List<CommentItem> groupList) {
                throw new RuntimeException("more click listener can't be call here");
            }

            @Override
            public void onCloseItemClickHandled(int where, int clickPosition, List<CommentItem> groupList) {
                ReplyItem more = new ReplyItem();
                more.setCommentType(2);
                more.setRootCid(groupList.get(0).getCid());
                groupList.add(more);

                String rootCid = groupList.get(0).getCid();
                int pos = commentList.indexOfGroup(rootCid);
                commentList.replaceChildrenSilently(pos, groupList);
                listener.onCloseItemClickHandled(pos, clickPosition, groupList);
            }
        });
    }

    // Comment types: 0 starts a group, 1 is a reply, 2 is the load-more marker, 4 is the end marker.
    private List<CommentItem> filterComments(List<CommentItem> comments, boolean firstRefresh, boolean updateDisplay, String keptCid) {
        List<CommentItem> filterList = new ArrayList<>();
        String lastCid = "";
        int number = 0;
        for (int i = 0; i < comments.size(); i++) {
            CommentItem item = comments.get(i);
            // Item cids must be non-null. A reply whose cid equals keptCid is always kept, even
            // past three; if a marker already closes the group, it goes in before the marker,
            // flagged expanded.
            boolean kept = item.getCid().equals(keptCid);
            if (item.getCommentType() == CommentItem.COMMENT_TYPE_ROOT) {
                filterList.add(item);
                lastCid = item.getCid();
                // On a refresh, only the page's first row, and only when it is a root, sets the
                // cursor text.
                if (firstRefresh && i == 0) {
                    cursor.setText(item.getCid());
                }
                // This runs for each root, so the display text ends as the page's last root cid.
                if (updateDisplay) {
                    cursor.setDisplayText(item.getCid());
                }
                number = 1;
            } else if (item.getCommentType() == CommentItem.COMMENT_TYPE_REPLY) {
                boolean isAdded = false;
                if (kept) {
                    number++;
                    // A type 2 last row can only be this group's own marker, because every root is
                    // added to filterList before its replies. So a kept fifth reply lands just
                    // before the marker, and four replies are listed.
                    if (filterList.get(filterList.size() - 1).getCommentType() == 2) {
                        ((ReplyItem) item).setExpanded(true);
                        filterList.add(filterList.size() - 1, item);
                        continue;
                    }
                    filterList.add(item);
                    isAdded = true;
                }
                // once a group holds more than three replies, a single load-more marker follows them
                if (filterList.get(filterList.size() - 1).getCommentType() != 2) {
                    if (number > 3) {
                        ReplyItem off = new ReplyItem();
                        off.setCommentType(2);
                        off.setRootCid(lastCid);
                        filterList.add(off);
                    } else if (!isAdded) {
                        filterList.add(item);
                        number++;
                    }
                }
            } else if (item.getCommentType() == CommentItem.COMMENT_TYPE_END_MARKER) {
                filterList.add(item);
            }
        }
        return filterList;
    }

}
