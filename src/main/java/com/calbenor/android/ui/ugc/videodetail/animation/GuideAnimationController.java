/*
 * Each guide owns its view and animator fields and a cancel method, and every start first cancels
 * the same guide, so at most one of each kind runs and views never stack on rootView. The swipe
 * guide adds a looping Lottie arrow and, when a fake drag can begin, runs a VideoDetailAnimations
 * animator on the pager, tearing everything down when it ends. The like guide builds, adds and
 * later removes its own view. The follow guide animates views passed in and resets them on cancel,
 * and the comment guide is fire-and-forget.
 */
package com.calbenor.android.ui.ugc.videodetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.vaka.video.R;
import com.calbenor.android.manager.GuideStateManager;
import com.calbenor.android.ui.ugc.videodetail.IAnimationController;
import com.calbenor.android.ui.widgets.CustomVerticalViewPager;
import com.calbenor.base.util.ScreenUtils;

import java.util.Collections;

/**
 * Plays the guides of the video detail screen over its interaction overlay (a RelativeLayout):
 * the swipe guide (the Lottie arrow while the vertical pager is fake-dragged up and bounced back),
 * the double-tap like guide, the follow guide and the comment guide. Starting the swipe or the like
 * guide marks it as shown, since GuideController writes no flag for either.
 */
public class GuideAnimationController implements IAnimationController {
    private final Activity activity;
    private final RelativeLayout rootView;

    /**
     * Non-null exactly while the arrow is attached to rootView.
     */
    private LottieAnimationView arrowView;
    private Animator videoDetailAnimator;
    /**
     * Kept only when beginFakeDrag returned true, so cancel ends only a drag this class began.
     */
    private CustomVerticalViewPager draggedPager;

    private View doubleLikeView;
    private Animator doubleLikeAnimator;

    private View followView;
    private Animator followAnimator;

    public GuideAnimationController(Activity activity, RelativeLayout rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    /**
     * A null composition shows nothing. The pager is dragged only when the activity holds one.
     */
    @Override
    public void startVideoDetailGuide(LottieComposition composition) {
        if (composition == null) {
            return;
        }
        // Clears any earlier arrow, animator and drag first; without this a second arrow would be
        // added over the first.
        cancelVideoDetailGuide(true);
        // Set before the pager check, so the guide counts as shown even when only the arrow
        // appears.
        GuideStateManager.setPlayerGuideShown(true);

        arrowView = new LottieAnimationView(activity);
        arrowView.setComposition(composition);
        // The arrow loops until cancelVideoDetailGuide removes it: when the drag animator ends or,
        // if no pager is dragged, only when a caller cancels.
        arrowView.setRepeatCount(LottieDrawable.INFINITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.addView(arrowView, params);
        arrowView.playAnimation();

        View pager = activity.findViewById(R.id.vertical_viewpager);
        // The && short-circuits, so beginFakeDrag is called only on a CustomVerticalViewPager;
        // when it returns false, no animator runs.
        if (pager instanceof CustomVerticalViewPager && ((CustomVerticalViewPager) pager).beginFakeDrag()) {
            draggedPager = (CustomVerticalViewPager) pager;
            // A negative offset pulls the next page up; the second half bounces back.
            videoDetailAnimator = VideoDetailAnimations.createFakeDragAnimator(draggedPager, -ScreenUtils.dpToPx(120.0F));
            videoDetailAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Animator.cancel also fires onAnimationEnd. Because cancelVideoDetailGuide
                    // nulls the field before cancelling, this check fails then, so teardown does
                    // not recurse and an old animator cannot tear down a newer guide.
                    if (videoDetailAnimator == animation) {
                        cancelVideoDetailGuide(true);
                    }
                }
            });
            videoDetailAnimator.start();
        }
    }

    /**
     * Without force, the arrow stays while the pager animation is still running.
     */
    @Override
    public void cancelVideoDetailGuide(boolean force) {
        // For example, force false while the drag is still running returns at once and keeps the
        // arrow and the drag; force true, or a finished animator, tears everything down.
        if (!force && videoDetailAnimator != null && videoDetailAnimator.isRunning()) {
            return;
        }
        Animator animator = videoDetailAnimator;
        videoDetailAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        if (draggedPager != null) {
            draggedPager.safetyEndFakeDrag();
            draggedPager = null;
        }
        if (arrowView != null) {
            arrowView.cancelAnimation();
            rootView.removeView(arrowView);
            arrowView = null;
        }
    }

    /**
     * The follow button pops in and shakes while the avatar bobs; the listener hears the end.
     */
    @Override
    public void startFollowNewGuide(View follow, View avatar, Animator.AnimatorListener listener) {
        // Cancelling first restores the previous follow view even when the new follow is null and
        // nothing starts.
        cancelFollowNewGuide();
        if (follow == null) {
            return;
        }
        followView = follow;
        AnimatorSet set = new AnimatorSet();
        AnimatorSet followSet = new AnimatorSet();
        followSet.playSequentially(VideoDetailAnimations.createScaleUpAnimator(follow),
                VideoDetailAnimations.createShakeRotateAnimator(follow));
        if (avatar != null) {
            // The avatar moves alongside the whole follow sequence; without an avatar, only the
            // follow sequence plays.
            set.playTogether(followSet, VideoDetailAnimations.createTranslateYAnimator(avatar, -ScreenUtils.dpToPx(6.0F)));
        } else {
            set.play(followSet);
        }
        if (listener != null) {
            // Attached to the outer set, so the caller hears the end of the whole guide, and
            // cancelFollowNewGuide reaches it as a cancel followed by an end.
            set.addListener(listener);
        }
        followAnimator = set;
        set.start();
    }

    @Override
    public void cancelFollowNewGuide() {
        if (followAnimator != null) {
            followAnimator.cancel();
            followAnimator = null;
        }
        if (followView != null) {
            // Cancel leaves views where the animation stopped, so the follow view's rotation and
            // scale are set back to rest by hand.
            followView.setRotation(0f);
            followView.setScaleX(1f);
            followView.setScaleY(1f);
            followView = null;
        }
    }

    /**
     * A hand taps twice beside a pulsing heart in the middle of the overlay, then fades out.
     */
    @Override
    public void startDoubleLikeNewGuide(Animator.AnimatorListener listener) {
        cancelDoubleLikeNewGuide();
        // Set on start, so the guide counts as shown even if it is cancelled at once.
        GuideStateManager.setLikeGuideShown(true);

        RelativeLayout guideView = new RelativeLayout(activity);
        ImageView heart = new ImageView(activity);
        // The generated id lets the hand's BELOW and RIGHT_OF rules point at the heart.
        heart.setId(View.generateViewId());
        heart.setImageResource(R.drawable.ugc_icon_like_big);
        heart.setAlpha(0f);
        RelativeLayout.LayoutParams heartParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heartParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        guideView.addView(heart, heartParams);
        ImageView hand = new ImageView(activity);
        hand.setImageResource(R.drawable.video_detail_guide_hand);
        RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        handParams.addRule(RelativeLayout.BELOW, heart.getId());
        handParams.addRule(RelativeLayout.RIGHT_OF, heart.getId());
        guideView.addView(hand, handParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Both the guide and the heart start fully transparent, so nothing shows before the
        // animators reveal them.
        guideView.setAlpha(0f);
        rootView.addView(guideView, params);
        doubleLikeView = guideView;

        AnimatorSet set = new AnimatorSet();
        // Played in order: fade in, two hand-and-heart combos for the double tap, then fade out.
        set.playSequentially(VideoDetailAnimations.createFadeInEasedAnimator(guideView),
                VideoDetailAnimations.createComboAnimator(hand, heart),
                VideoDetailAnimations.createComboAnimator(hand, heart),
                VideoDetailAnimations.createFadeOutAndHideAnimator(guideView));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On a natural end the field still holds this set, so it is cleared and the view
                // removed. After cancelDoubleLikeNewGuide the field is already null, and that
                // method removes the view itself.
                if (doubleLikeAnimator == animation) {
                    doubleLikeAnimator = null;
                    removeDoubleLikeView();
                }
            }
        });
        // Added after the internal listener, so by the time the caller hears the end, the guide
        // view is already gone.
        if (listener != null) {
            set.addListener(listener);
        }
        doubleLikeAnimator = set;
        set.start();
    }

    @Override
    public void cancelDoubleLikeNewGuide() {
        Animator animator = doubleLikeAnimator;
        // Cleared before cancel, because cancel fires onAnimationEnd, whose identity check must
        // then fail.
        doubleLikeAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        removeDoubleLikeView();
    }

    private void removeDoubleLikeView() {
        if (doubleLikeView != null) {
            rootView.removeView(doubleLikeView);
            doubleLikeView = null;
        }
    }

    /**
     * Scrolls the comment list up by 120dp and back, hinting that it scrolls.
     */
    @Override
    public void startCommentNewGuide(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        // The set is not stored, so no cancel method here can stop it.
        set.playSequentially(
                VideoDetailAnimations.createSlideOutAnimator(Collections.singletonList(recyclerView), activity),
                VideoDetailAnimations.createSlideInAnimator(Collections.singletonList(recyclerView), activity));
        set.start();
    }
}
