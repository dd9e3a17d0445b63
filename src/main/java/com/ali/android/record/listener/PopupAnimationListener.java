package com.ali.android.record.listener;

import android.animation.AnimatorListenerAdapter;

/**
 * Listener of a popup's show and hide animations; callers override only the events they need.
 */
public abstract class PopupAnimationListener extends AnimatorListenerAdapter {
}
