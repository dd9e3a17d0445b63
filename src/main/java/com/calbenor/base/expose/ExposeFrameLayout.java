/*
 * A FrameLayout that carries one ExposeInfo, so ExposeTracker can find it among a tracked group's
 * direct children through IExposeView and update its visibility and exposure state.
 */
package com.calbenor.base.expose;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExposeFrameLayout extends FrameLayout implements IExposeView {
    /**
     * Stays null until setExposeInfo is called, and while it is null the tracker skips this view.
     */
    private ExposeInfo exposeInfo;

    public ExposeFrameLayout(Context context) {
        super(context);
    }

    public ExposeFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExposeFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setExposeInfo(ExposeInfo exposeInfo) {
        this.exposeInfo = exposeInfo;
    }

    @Override
    public ExposeInfo getExposeInfo() {
        return exposeInfo;
    }
}
