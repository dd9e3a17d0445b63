package com.calbenor.android.ui.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks all default to doing nothing, so callers override only the
 * one they need (the start or the end of an animation).
 */
public abstract class AnimationStartListener extends AnimatorListenerAdapter {
}
