package com.calbenor.android.ui.ugc.comment.treecomment.model;

import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.comment.CommentParser;
import com.calbenor.android.entity.comment.CommentResponseItem;
import com.calbenor.android.entity.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论在内存中的变化处理类，增删改
 */
class CommentTreeModelHelper {

    /**
     * Receives the position from the remover and a copy of the list as it is after the removal.
     */
    interface IDeleteCallBack {
        void onDelete(int position, List<CommentItem> list);
    }

    /**
     * Flat list in display order: each root comment is followed directly by its replies, and an
     * end marker may close the list. Group lookups and reply insertion rely on this order.
     */
    private List<CommentItem> items = new ArrayList<>();
    /**
     * Starts at -1. It rises by one for each confirmed publish, falls by the number of items
     * removed on delete, and is floored at zero.
     */
    private int publishedCount = -1;

    void clear() {
        items.clear();
    }

    /**
     * 把评论实体集合同内存数据结合
     *
     * @param commentItems   comments fetched from server
     * @param pageAction     api-action
     */
    void mergeList(List<CommentItem> commentItems, int pageAction) {
        // Action codes are the ones CommentTreeModel passes: 0 refresh, 6 refresh with head cids,
        // 2 insert at the top, 3 load more. Any other code leaves the list unchanged.
        switch (pageAction) {
            //refresh, refresh with head cids
            case 0:
            case 6:
                // An empty page keeps the current items and only appends an end marker. The marker
                // is also added to commentItems, so the caller's page contains it.
                if (commentItems.isEmpty()) {
                    addEndMarker(commentItems);
                } else {
                    //new comments
                    items.clear();
                    items.addAll(commentItems);
                }
                break;
            case 2:
                // The whole page is inserted at index 0 and keeps its own order.
                items.addAll(0, commentItems);
                break;
            //load more
            case 3:
                if (commentItems.isEmpty()) {
                    addEndMarker(commentItems);
                } else {
                    //old comments, below
                    items.addAll(commentItems);
                }
                break;
        }
    }

    /**
     * parse to item
     */
    List<CommentItem> parseResponse(List<CommentResponseItem> responseItems, int pageAction) {
        List<CommentItem> commentBeans = CommentParser.parse(responseItems);
        //丢弃最后一条评论
        if (pageAction == 2 && commentBeans.size() >= 1) {
            commentBeans.remove(commentBeans.size() - 1);
        }
        return commentBeans;
    }

    /**
     * delete tree comment and callback(adjust count)
     *
     * @param commentItem       the tree view model to be deleted
     * @param deleteCallBack    deleteCallBack call after deleted.
     */
    void deleteAndAdjust(String vid, CommentItem commentItem, IDeleteCallBack deleteCallBack) {
        // The size is captured before removal so the callback can count what went. For example, a
        // root with two replies removes 3.
        int commentSizeBeforeRemove = items.size();
        removeWithReplies(commentItem, new IDeleteCallBack() {
            @Override
            public void onDelete(int position, List<CommentItem> list) {
                // Subtracts the removed count: with publishedCount 5 and 3 removed it becomes 2. A
                // negative result is clamped to 0.
                publishedCount -= commentSizeBeforeRemove - items.size();
                if (publishedCount < 0) {
                    publishedCount = 0;
                }
                deleteCallBack.onDelete(position, list);
            }
        });
    }

    /**
     * insert comment into the list.
     *
     * a root comment goes to the top, a reply goes after the replies of its root comment.
     *
     * @return inserted position, or -1 if the root comment is not found
     */
    int insertComment(CommentItem commentItem) {
        int position;
        if (commentItem.getCommentType() == CommentItem.COMMENT_TYPE_ROOT) {
            items.add(0, commentItem);
            position = 0;
        } else {
            // A reply can only be placed once its root is in the list. Otherwise nothing is
            // inserted and -1 is returned.
            int startRootCommentPos = CommentFinder.indexOfRootComment(((ReplyItem) commentItem).getRootCid(), items);
            if (startRootCommentPos < 0) {
                return CommentItem.INVALID_INDEX;
            }
            if (items.size() > 0) {
                // The root is the last item, so the reply is appended at the end.
                if (startRootCommentPos == items.size() - 1) {
                    items.add(commentItem);
                    position = items.size() - 1;
                } else {
                    position = CommentItem.INVALID_INDEX;
                    int size = items.size();
                    // Scans forward from the root to the next root or end marker and inserts the
                    // reply just before it, after the group's existing replies. Example: in [R1,
                    // r1, R2], a reply to R1 lands at index 2.
                    for (int i = startRootCommentPos; i < size - 1; i++) {
                        CommentItem c = items.get(i + 1);
                        if (c.getCommentType() == CommentItem.COMMENT_TYPE_ROOT || c.getCommentType() == CommentItem.COMMENT_TYPE_END_MARKER) {
                            items.add(i + 1, commentItem);
                            position = i + 1;
                            break;
                        }
                    }
                    // No later root or marker was found, so the group runs to the end and the
                    // reply is appended.
                    if (position == CommentItem.INVALID_INDEX) {
                        items.add(commentItem);
                        position = items.size() - 1;
                    }
                }
            } else {
                return CommentItem.INVALID_INDEX;
            }
        }
        return position;
    }

    /**
     * create a new comment
     *
     * @param vid       video's id
     * @param text      comment's text
     * @param refComment comment used to create new comment.
     */
    CommentItem createComment(String vid, String text, CommentItem refComment) {
        // A non-null refComment makes a reply; null makes a root comment.
        boolean isReply = refComment != null;
        final int commentType = isReply ? CommentItem.COMMENT_TYPE_REPLY : CommentItem.COMMENT_TYPE_ROOT;
        CommentItem newComment =
                commentType == CommentItem.COMMENT_TYPE_REPLY ? new ReplyItem() : new CommentItem();
        newComment.setVid(vid);
        newComment.setCommentType(commentType);
        newComment.setPublishStatus(CommentItem.PUBLISH_STATUS_ING);
        newComment.setContent(text);
        // Time is stored as epoch seconds in string form.
        newComment.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        newComment.setUserId(UserManager.getCurrentUid());
        User user = UserManager.getCurrentUser();
        newComment.setUserName(user != null ? user.getNickname() : "");
        newComment.setAvatarUrl(user != null ? user.getAvatarUrl() : "");

        if (commentType == CommentItem.COMMENT_TYPE_REPLY) {
            ReplyItem reply = (ReplyItem) newComment;
            reply.setReplyToUserId(refComment.getUserId());
            reply.setReplyToName(refComment.getUserName());
            reply.setParentCid(refComment.getCid());
            // A reply to a reply takes over that reply's root cid, so every reply in a thread
            // shares one root. A reply to a root uses the root's own cid.
            if (refComment.getCommentType() == CommentItem.COMMENT_TYPE_REPLY) {
                //reply to reply
                reply.setRootCid(((ReplyItem) refComment).getRootCid());
            } else {
                //reply to root
                reply.setRootCid(refComment.getCid());
            }
        }
        return newComment;
    }

    /**
     * remove comment and all it's reply.
     */
    private void removeWithReplies(CommentItem commentItem, IDeleteCallBack deleteCallBack) {
        List<CommentItem> del = new ArrayList<>();
        int deletePos = -1;
        if (commentItem instanceof ReplyItem) {
            //if a reply, just remove it
            del.add(commentItem);
            deletePos = items.indexOf(commentItem);
        } else {
            //commentItem is a root commentItem , its reply must be after the root commentItem,or view hierarchy wrong.
            int index = items.indexOf(commentItem);
            deletePos = index;
            del.add(commentItem);
            //delete all replies until the next non-reply item
            for (int i = index + 1; i < items.size(); i++) {
                CommentItem c1 = items.get(i);
                if (c1 instanceof ReplyItem) {
                    del.add(c1);
                } else {
                    break;
                }
            }
        }
        // removeAll matches by equals (type, vid, cid, userId, plus root cid and reply target for
        // replies), not by identity.
        items.removeAll(del);
        // The callback gets a copy, so later changes to items do not reach it.
        deleteCallBack.onDelete(deletePos, new ArrayList<CommentItem>(items));
    }

    /**
     * get comment at position
     *
     * @param pos index
     * @return comment ,or null if position invalid
     */
    CommentItem getComment(int pos) {
        // An out-of-range index, including any index on an empty list, yields null instead of
        // throwing.
        if (pos < 0 || pos > items.size() - 1) {
            return null;
        }
        return items.get(pos);
    }

    int indexOf(CommentItem comment) {
        return CommentFinder.indexOfSame(comment, items);
    }

    /**
     * get position of the root comment of replyItem
     */
    int indexOfGroup(ReplyItem replyItem) {
        int startRootCommentPos = CommentFinder.indexOfRootComment(replyItem.getRootCid(), items);
        if (startRootCommentPos < 0) {
            // Throws when the reply's root comment is not in the list.
            throw new RuntimeException("group start pos invalid");
        }
        return startRootCommentPos;
    }

    /**
     * get comment group at position
     */
    List<CommentItem> getGroup(int groupPosition) {
        List<CommentItem> commentItemList = new ArrayList<>();
        // groupPosition must be a valid index. The group is the item there plus the contiguous
        // replies after it.
        commentItemList.add(items.get(groupPosition));
        for (int i = groupPosition + 1; i < items.size(); i++) {
            CommentItem c = items.get(i);
            if (c.getCommentType() == CommentItem.COMMENT_TYPE_REPLY) {
                commentItemList.add(c);
            } else {
                break;
            }
        }
        return commentItemList;
    }

    /**
     * get comment group at position, with at most 3 replies
     *
     * @param groupPosition comment group start position
     * @return the root comment and at most 3 of its replies
     */
    List<CommentItem> getGroupPreview(int groupPosition) {
        List<CommentItem> commentItemList = new ArrayList<>();
        commentItemList.add(items.get(groupPosition));
        for (int i = groupPosition + 1; i < items.size(); i++) {
            CommentItem c = items.get(i);
            if (c.getCommentType() == CommentItem.COMMENT_TYPE_REPLY) {
                commentItemList.add(c);
            } else {
                break;
            }
            // Checked after adding, so the result holds the root plus at most 3 replies, 4 items
            // in total.
            if (commentItemList.size() > 3) {
                break;
            }
        }
        return commentItemList;
    }

    /**
     * vid is not used; each call adds exactly one.
     */
    void incrementPublishedCount(String vid) {
        publishedCount += 1;
    }


    private void addEndMarker(List<CommentItem> items) {
        // A marker is appended only when the list is empty or does not already end with one, so
        // repeated empty pages add at most one. The parameter shadows the field, and the marker
        // goes into both lists.
        if (this.items.isEmpty() || this.items.get(this.items.size() - 1).getCommentType() != CommentItem.COMMENT_TYPE_END_MARKER) {
            CommentItem endMarker = new CommentItem();
            endMarker.setCommentType(CommentItem.COMMENT_TYPE_END_MARKER);
            this.items.add(endMarker);
            items.add(endMarker);
        }
    }
}
