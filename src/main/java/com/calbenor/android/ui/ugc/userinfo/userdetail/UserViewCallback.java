/*
 * Receives back-button clicks passed on by UserDetailPresenter.onClickBack.
 */
package com.calbenor.android.ui.ugc.userinfo.userdetail;

public interface UserViewCallback {
    void onClickBackBtn();
}
