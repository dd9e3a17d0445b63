/*
 * An empty class in the animation package, with no fields or methods.
 */
package com.calbenor.android.ui.animation;

public class AnimationPlaceholder {
}
