/*
 * Runs the topic page animations using animators from AnimatorFactory. The record view slides
 * between translation 0 and its own height plus the general_size_72dp dimension below it, ignoring
 * calls while it is mid-way. Follow and unfollow first make both views visible, then scale both
 * up. The view that fades in turns and shrinks back at the same time as that scale up, while the
 * view that fades out and turns away starts only after it ends. Follow fades the card in and the
 * host out; unfollow does the reverse.
 */
package com.calbenor.android.ui.ugc.topic.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.res.Resources;
import android.view.View;

import com.alibaba.vaka.video.R;

public class TopicAnimations implements ITopicAnim {

    private AnimatorFactory factory;

    public TopicAnimations() {
        factory = new AnimatorFactory();
    }

    @Override
    public void showRecordView(final View recordView) {
        animateRecordView(recordView, true);
    }

    @Override
    public void hideRecordView(View recordView) {
        animateRecordView(recordView, false);
    }

    @Override
    public void showFollowAnimator(View followingHostView, View followingCardView) {
        followingCardView.setVisibility(View.VISIBLE);
        followingHostView.setVisibility(View.VISIBLE);

        Animator animator1 = createFollowAnimator(followingHostView, followingCardView);
        Animator animator2 = createFollowHostAnimator(followingHostView);
        Animator animator3 = createFollowCardAnimator(followingCardView);

        AnimatorSet set = new AnimatorSet();
        // with() attaches to the animator given to play(), so animator3 runs alongside animator1
        // and only animator2 waits for animator1 to end.
        set.play(animator1).before(animator2).with(animator3);

        set.start();
    }

    @Override
    public void showFollowAnimator(View followingHostView, View followingCardView, Animator.AnimatorListener listener) {
        followingCardView.setVisibility(View.VISIBLE);
        followingHostView.setVisibility(View.VISIBLE);

        Animator animator1 = createFollowAnimator(followingHostView, followingCardView);
        Animator animator2 = createFollowHostAnimator(followingHostView);
        Animator animator3 = createFollowCardAnimator(followingCardView);

        AnimatorSet set = new AnimatorSet();
        set.play(animator1).before(animator2).with(animator3);

        // The listener sees events of the whole set, so onAnimationEnd fires after both phases.
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    @Override
    public void showUnfollowAnimator(View followingHostView, View followingCardView) {
        followingCardView.setVisibility(View.VISIBLE);
        followingHostView.setVisibility(View.VISIBLE);

        Animator animator1 = createFollowAnimator(followingHostView, followingCardView);
        Animator animator2 = createUnfollowCardAnimator(followingCardView);
        Animator animator3 = createUnfollowHostAnimator(followingHostView);

        AnimatorSet set = new AnimatorSet();
        // As in follow, animator3 (the host fading in) runs alongside the scale up, and the card's
        // fade out follows it.
        set.play(animator1).before(animator2).with(animator3);

        set.start();
    }

    private void animateRecordView(View recordView, boolean show) {
        Resources resources = recordView.getResources();
        // Hidden offset in pixels, e.g. a 200 px tall view with a 100 px dimension gives 300;
        // before layout the height is 0 and only the dimension is used.
        int translateY = (int) (recordView.getHeight() + resources.getDimension(R.dimen.general_size_72dp));

        // Calls arriving while the view is between 0 and translateY are dropped instead of
        // restarting from an end.
        if (isTranslatedTo(recordView, translateY)) {
            return;
        }

        // The run always begins at the opposite end, so showing a view already at 0 first jumps it
        // to translateY and slides it back.
        int from = show ? translateY : 0;
        int to = show ? 0 : translateY;

        Animator translateAnimator = factory.translateAnimator(recordView, from, to);

        translateAnimator.start();
    }

    // True while the view sits between its shown and hidden positions.
    private boolean isTranslatedTo(View view, int translateY) {
        return view.getTranslationY() != 0 && view.getTranslationY() != translateY;
    }


    /**
     * Shared first phase: both views scale to 1.1 together.
     */
    private Animator createFollowAnimator(View followingHostView, View followingCardView) {
        Animator hostAnimator = factory.scaleUpAnimator(followingHostView);
        Animator cardAnimator = factory.scaleUpAnimator(followingCardView);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(hostAnimator, cardAnimator);

        return set;
    }

    /**
     * Turns the host from 0 to 90 while fading it out and scaling it from 1.1 to 1.0; the fade
     * leaves it GONE.
     */
    private Animator createFollowHostAnimator(View hostView) {
        Animator rotateAnimator = factory.rotateIn90Animator(hostView);
        Animator alphaAnimator = factory.fadeOutAnimator(hostView);
        Animator scaleAnimator = factory.scaleDownAnimator(hostView);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(rotateAnimator, alphaAnimator, scaleAnimator);

        return set;
    }

    private Animator createFollowCardAnimator(View cardView) {
        Animator alphaAnimator = factory.fadeInAnimator(cardView);
        Animator rotateAnimator = factory.rotateBackAnimator(cardView);
        Animator scaleAnimator = factory.scaleDownAnimator(cardView);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnimator, rotateAnimator, scaleAnimator);

        return set;
    }

    private Animator createUnfollowCardAnimator(View cardView) {
        Animator rotateAnimator = factory.rotateOutAnimator(cardView);
        Animator alphaAnimator = factory.fadeOutHostAnimator(cardView);
        Animator scaleAnimator = factory.scaleDownAnimator(cardView);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(rotateAnimator, alphaAnimator, scaleAnimator);

        return set;
    }

    private Animator createUnfollowHostAnimator(View hostView) {
        Animator rotateAnimator = factory.rotateInAnimator(hostView);
        Animator alphaAnimator = factory.fadeInHostAnimator(hostView);
        Animator scaleAnimator = factory.scaleDownAnimator(hostView);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(rotateAnimator, alphaAnimator, scaleAnimator);

        return set;
    }
}
