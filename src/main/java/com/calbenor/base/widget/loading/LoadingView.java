/*
 * Starts the ring when it is attached while shown and whenever it becomes shown while attached,
 * and stops it when it or an ancestor is hidden or it is not attached. The isAnimating checks keep
 * a running turn from restarting at angle 0.
 */
package com.calbenor.base.widget.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading ring that turns whenever it is shown, so callers only change its visibility.
 */
public class LoadingView extends LVCircularRing {

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes no argument, so it is an overload beside View.startAnimation(Animation), not an
     * override of it.
     */
    public void startAnimation() {
        startAnim();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isShown is true only if this view and all its ancestors are visible and it has a window.
        if (isShown() && !isAnimating()) {
            startAnim();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isAttachedToWindow() && isShown()) {
            if (!isAnimating()) {
                startAnim();
            }
        } else {
            stopAnim();
        }
    }
}
