/*
 * Contract for the topic page animations: slide the record view in or out, and swap a host view
 * and a card view on follow or unfollow.
 */
package com.calbenor.android.ui.ugc.topic.anim;

import android.animation.Animator;
import android.view.View;

interface ITopicAnim {

    void showRecordView(View recordView);

    void hideRecordView(View recordView);

    void showFollowAnimator(View followingHostView, View followingCardView);

    void showFollowAnimator(View followingHostView, View followingCardView, Animator.AnimatorListener listener);

    void showUnfollowAnimator(View followingHostView, View followingCardView);
}
