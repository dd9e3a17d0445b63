/*
 * Declares callbacks for a loaded comment count and for an added or deleted comment.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

public interface VideoCommentCallback {
  void onLoadCommentSuccess(int count);

  void addComment();

  void delComment();
}
