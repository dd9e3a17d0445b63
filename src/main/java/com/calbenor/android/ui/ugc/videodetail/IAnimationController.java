/*
 * Declares start and cancel calls for the video-detail guide animations. These are a Lottie-driven
 * detail guide, follow and double-like guides that report through Animator listeners, and a
 * comment guide bound to a RecyclerView.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.airbnb.lottie.LottieComposition;

public interface IAnimationController {
    void startVideoDetailGuide(LottieComposition composition);

    void cancelVideoDetailGuide(boolean force);

    void startFollowNewGuide(View follow, View avatar, Animator.AnimatorListener listener);

    void cancelFollowNewGuide();

    void startDoubleLikeNewGuide(Animator.AnimatorListener listener);

    void cancelDoubleLikeNewGuide();

    void startCommentNewGuide(RecyclerView recyclerView);
}
