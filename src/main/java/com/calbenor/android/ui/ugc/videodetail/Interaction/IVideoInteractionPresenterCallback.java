package com.calbenor.android.ui.ugc.videodetail.Interaction;

/**
 * Presenter-side callback; only comment clicks are forwarded this way.
 */
public interface IVideoInteractionPresenterCallback {
    void onCommentClick();
}
