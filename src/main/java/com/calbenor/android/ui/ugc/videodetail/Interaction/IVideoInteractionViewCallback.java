package com.calbenor.android.ui.ugc.videodetail.Interaction;

import com.ali.android.record.bean.activity.BannerPos;

/**
 * User actions raised by the video detail interaction views; AuthorInfoView calls onUserClick.
 */
public interface IVideoInteractionViewCallback {
    void onBackClick();

    void onShareBtnClick();

    void onReplayClick();

    void onUserClick();

    void onCommentClick(boolean bShowKeyboard);

    void onBannerClick(BannerPos.Banner banner);

    void onBannerShow(BannerPos.Banner banner);

    void switchDuet(boolean enable);
}
