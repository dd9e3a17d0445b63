/*
 * Keeps the comment rows of one list as a single flat sequence in which each group is a root row
 * followed by its ReplyItem rows, marker rows of types 2 and 3 included, up to the next row that
 * is not a ReplyItem. Callers address rows by index, so every insert or removal shifts the indices
 * of the rows after it. Removals go through removeAll, so they rely on CommentItem equality. Group
 * lookups go through CommentFinder by root cid, and indexOfGroup throws when the root is absent.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.model;

import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeViewDeleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all the data and offers a way to interact with
 * the data.
 */
class CommentTreeList {
    /**
     * Backing rows in display order, changed only through the methods of this class.
     */
    private List<CommentItem> comments = new ArrayList<>();

    /**
     * Appends a page at the end without clearing earlier rows.
     */
    void addComments(List<CommentItem> comments) {
        this.comments.addAll(comments);
    }

    void insertComments(int and, List<CommentItem> datas) {
        comments.addAll(and, datas);
    }

    /**
     * Removes the row at pos and then reports to listener. A root row takes every following
     * ReplyItem row with it. A reply row is removed alone, but its group is scanned up to the next
     * root for a marker row. Behind a type 2 marker, the first row of web from index status on
     * that is not already listed is inserted at the marker's index. The marker itself is dropped
     * when few rows remain.
     */
    void removeComment(int pos, List<CommentItem> web, int status, ICommentTreeViewDeleteListener<CommentItem> listener) {
        int pos_internal = 0;
        // reply not yet in the list, put at the load-more marker's position
        CommentItem replaceItem = null;
        List<CommentItem> exclude = new ArrayList<>();
        boolean remove = false;
        CommentItem item = comments.get(pos);
        exclude.add(item);
        boolean firstRemove = item.getCommentType() == CommentItem.COMMENT_TYPE_ROOT;
        if (firstRemove) {
            for (int i = pos + 1; i < comments.size(); i++) {
                CommentItem place = comments.get(i);
                if (place instanceof ReplyItem) {
                    exclude.add(place);
                } else {
                    break;
                }
            }
        } else {
            int glen = 1;
            boolean find = false, dash = false;
            // glen starts at 1 for the root row and counts each row after it up to the next root
            // or the list end. pos_internal ends at the last type 2 or 3 row seen, and dash tells
            // which of the two it was.
            for (int i = indexOfGroup(((ReplyItem) item).getRootCid()) + 1; i < comments.size(); i++) {
                CommentItem place = comments.get(i);
                if (place.getCommentType() == CommentItem.COMMENT_TYPE_ROOT) {
                    break;
                }
                glen++;
                if (place.getCommentType() == 3) {
                    dash = true;
                    pos_internal = i;
                    find = true;
                } else if (place.getCommentType() == 2) {
                    pos_internal = i;
                    dash = false;
                    find = true;
                }
            }
            if (find && !dash) {
                for (int i = status; i < web.size(); i++) {
                    CommentItem place = web.get(i);
                    if (comments.contains(place)) continue;
                    replaceItem = place;
                    break;
                }
            }
            // The removed reply is in exclude, so glen minus exclude.size() minus 2 counts the
            // rows left besides the root and the marker. Example: a root, three replies and a type
            // 2 marker give glen 5, and 5 - 1 - 2 = 2, so the marker is removed.
            if (find && glen - exclude.size() - 2 <= 3) {
                remove = true;
            }
        }
        applyDeletion(remove, replaceItem, pos_internal, exclude);
        listener.onDeleteSuc(pos, exclude.size(), pos_internal, replaceItem, remove);
    }

    /**
     * The index-based remove and insert run before removeAll, because removeAll shifts the rows
     * after the deleted ones and pos_internal would no longer point at the marker. When remove and
     * replaceItem are both set, the new row takes the marker's place.
     */
    private void applyDeletion(boolean remove, CommentItem replaceItem, int pos_internal, List<CommentItem> exclude) {
        if (remove) {
            comments.remove(pos_internal);
        }
        if (replaceItem != null) {
            comments.add(pos_internal, replaceItem);
        }
        comments.removeAll(exclude);
    }

    int indexOf(CommentItem comment) {
        return CommentFinder.indexOfSame(comment, comments);
    }

    /**
     * Returns the row index of the inserted comment, or -1 when a reply's root is not in the list.
     * A root row always goes to index 0. Example: for rows root A, reply, reply, type 2 marker,
     * root B, a reply to A stops at the marker, is inserted at index 3 and flagged expanded. A
     * reply whose root is the last row, or whose group runs to the list end, is appended.
     */
    int insertComment(CommentItem comment) {
        int insertPos = 0;
        if (comment.getCommentType() == CommentItem.COMMENT_TYPE_ROOT) {
            comments.add(0, comment);
        } else {
            ReplyItem off = (ReplyItem) comment;
            int pos = CommentFinder.indexOfRootComment(off.getRootCid(), comments);
            if (pos < 0 || comments.size() <= 0) return -1;
            if (pos != comments.size() - 1) {
                insertPos = -1;
                int anchor = comments.size();
                // insert the reply before the next item that is not a plain reply
                for (int i = pos; i < anchor - 1; i++) {
                    CommentItem anchored = comments.get(i + 1);
                    if (anchored.getCommentType() == CommentItem.COMMENT_TYPE_ROOT || anchored.getCommentType() == 3
                            || anchored.getCommentType() == 2 || anchored.getCommentType() == CommentItem.COMMENT_TYPE_END_MARKER) {
                        if (anchored.getCommentType() == 2) {
                            off.setExpanded(true);
                        }
                        anchor = i + 1;
                        insertPos = anchor;
                        comments.add(anchor, comment);
                        break;
                    }
                }
                if (insertPos == -1) {
                    insertPos = anchor;
                    comments.add(comment);
                }
            } else {
                insertPos = comments.size();
                comments.add(comment);
            }
        }
        return insertPos;
    }

    // Clears the expanded flag of the group's replies and returns how many had it set.
    int takeChildFlagCount(int pos) {
        int flags = 0;
        for (int i = pos + 1; i < comments.size(); i++) {
            CommentItem place = comments.get(i);
            if (place instanceof ReplyItem) {
                ReplyItem off = (ReplyItem) place;
                if (off.isExpanded()) {
                    flags++;
                    off.setExpanded(false);
                }
            } else {
                break;
            }
        }
        return flags;
    }

    int indexOfParent(ReplyItem item) {
        return indexOfGroup(item.getRootCid());
    }

    int indexOfGroup(String rootCid) {
        int pos = CommentFinder.indexOfRootComment(rootCid, comments);
        if (pos < 0) {
            throw new RuntimeException("group start pos invalid");
        }
        return pos;
    }

    /**
     * pos must be the group's root row. That row and the following ReplyItem rows are removed and
     * replaces goes in at pos, so replaces should begin with the root again. Returns pos
     * unchanged.
     */
    int replaceChildren(int pos, List<CommentItem> replaces) {
        List<CommentItem> exclude = new ArrayList<>();
        exclude.add(comments.get(pos));
        for (int i = pos + 1; i < comments.size(); i++) {
            CommentItem place = comments.get(i);
            if (place instanceof ReplyItem) {
                exclude.add(place);
            } else {
                break;
            }
        }
        comments.removeAll(exclude);
        comments.addAll(pos, replaces);
        return pos;
    }

    /**
     * Same steps as replaceChildren, without returning the index.
     */
    void replaceChildrenSilently(int pos, List<CommentItem> replaces) {
        List<CommentItem> exclude = new ArrayList<>();
        exclude.add(comments.get(pos));
        for (int i = pos + 1; i < comments.size(); i++) {
            CommentItem place = comments.get(i);
            if (place instanceof ReplyItem) {
                exclude.add(place);
            } else {
                break;
            }
        }
        comments.removeAll(exclude);
        comments.addAll(pos, replaces);
    }

    /**
     * An empty list also counts as fully loaded.
     */
    boolean isEndReached() {
        return comments.isEmpty() || comments.get(comments.size() - 1).getCommentType() == CommentItem.COMMENT_TYPE_END_MARKER;
    }
}
