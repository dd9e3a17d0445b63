/*
 * Callback pair for reporting a fetched comment count or the exception that stopped the fetch.
 */
package com.calbenor.android.ui.ugc.comment;

public interface ICommentCountListener {

    void onGetSuccess(int count);

    void onGetGetFail(Exception e);
}
