/*
 * Button clicks on the detail screen passed up to the host; DetailListFragment calls
 * onClickBackBtn.
 */
package com.calbenor.android.detail;

public interface VideoDetailViewCallback {
    void onClickBackBtn();

    void onClickUserBtn();
}
