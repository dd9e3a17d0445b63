/*
 * Flattens a list of response comments into one display list in which each top-level comment is
 * followed directly by its replies. Top-level entries become CommentItem with type 0, and replies
 * become ReplyItem with type 1 and carry their parent's cid as root cid. For example, comment A
 * with replies r1 and r2, followed by comment B, gives [A, r1, r2, B].
 */
package com.calbenor.android.entity.comment;

import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ReplyItem;

import java.util.ArrayList;
import java.util.List;

public class CommentParser {

    /**
     * items must be non-null, since iterating a null list throws NullPointerException; an empty
     * list yields an empty result. Only one level of replies is walked, so replies nested under a
     * reply are not included.
     */
    public static List<CommentItem> parse(List<CommentResponseItem> items) {
        List<CommentItem> ret = new ArrayList<>();
        for (CommentResponseItem item : items) {
            parseNormalItem(ret, item);
            if (item.getReplys() == null || item.getReplys().size() == 0) {
                continue;
            }
            for (CommentResponseReplyItem replyItem : item.getReplys()) {
                parseReplyItem(ret, replyItem, item.getCid());
            }
        }
        return ret;
    }

    /**
     * Copies text, ids, time and, when present, the author and reply-to user; like state, like
     * count and ref are not copied for replies. When userinfo or replyTo is null, those fields are
     * left unset.
     */
    private static void parseReplyItem(List<CommentItem> ret, CommentResponseReplyItem replyItem, String commentId) {
        ReplyItem item = new ReplyItem();
        item.setCommentType(1);
        item.setVid(replyItem.getVid());
        item.setCid(replyItem.getCid());
        item.setContent(replyItem.getBody());
        item.setTime(replyItem.getTm());
        if (replyItem.getUserinfo() != null) {
            item.setUserId(replyItem.getUserinfo().getUid());
            item.setAvatarUrl(replyItem.getUserinfo().getAvatar());
            item.setUserName(replyItem.getUserinfo().getNick());
        }
        item.setRootCid(commentId);
        if (replyItem.getReplyTo() != null) {
            item.setReplyToName(replyItem.getReplyTo().getNick());
            item.setReplyToUserId(replyItem.getReplyTo().getUid());
        }
        ret.add(item);
    }

    private static void parseNormalItem(List<CommentItem> ret, CommentResponseItem item) {
        CommentItem commentItem = new CommentItem();
        commentItem.setCommentType(0);
        commentItem.setVid(item.getVid());
        commentItem.setCid(item.getCid());
        commentItem.setContent(item.getBody());
        commentItem.setTime(item.getTm());
        // Only the value 1 counts as liked; 0 or any other number means not liked.
        commentItem.setLiked(item.getIsLike() == 1);
        commentItem.setLikeCount(item.getLikeNum());
        commentItem.setRefText(item.getRef());
        if (item.getUserinfo() != null) {
            commentItem.setUserId(item.getUserinfo().getUid());
            commentItem.setAvatarUrl(item.getUserinfo().getAvatar());
            commentItem.setUserName(item.getUserinfo().getNick());
        }
        ret.add(commentItem);
    }
}
