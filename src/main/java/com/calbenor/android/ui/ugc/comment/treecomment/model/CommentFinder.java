package com.calbenor.android.ui.ugc.comment.treecomment.model;

import java.util.List;

class CommentFinder {

    /**
     * find the root comment in list by it's cid
     *
     * @param cid   comment's cId
     * @param items comment list
     * @return index in list，-1 if not find
     */
    static int indexOfRootComment(String cid, List<CommentItem> items) {
        // Linear scan that returns the first match. Only root-type items can match, so a reply
        // with the same cid is skipped.
        for (int i = 0; i < items.size(); i++) {
            CommentItem item = items.get(i);
            if (item.getCommentType() == ReplyItem.COMMENT_TYPE_ROOT &&
                    item.getCid().equals(cid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of this very item, -1 if absent. equals is not used: pending comments of one user
     * all have an empty cid and would match each other.
     */
    static int indexOfSame(CommentItem comment, List<CommentItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == comment) {
                return i;
            }
        }
        return -1;
    }
}
