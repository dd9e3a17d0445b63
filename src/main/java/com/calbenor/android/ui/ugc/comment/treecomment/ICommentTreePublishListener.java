/*
 * Reports a comment publish: start and success carry the item, and failure carries a code and
 * exception.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

public interface ICommentTreePublishListener <T>{

    void onPublishStart(int errorCode, T publishItem);

    void onPublishSuccess(int errorCode, T publishedItem);

    void onPublishFail(int errorCode, Exception error);
}
