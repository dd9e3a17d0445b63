/*
 * A LinearLayout whose background comes from a RoundDrawableHelper that the constructor creates
 * and installs. After each measure it re-applies the round setting, so a round layout's corner
 * radius stays half of its current measured height.
 */
package com.calbenor.android.ui.widgets.round;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {

    protected IRoundView mRoundView;

    public RoundLinearLayout(Context context) {
        this(context, null);
    }

    public RoundLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs from the constructor right after super, so a subclass overriding it runs before its own
     * field initialisers.
     */
    protected void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mRoundView = new RoundDrawableHelper();
        mRoundView.init(context, attrs, defStyleAttr);
        mRoundView.setUp(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRoundView != null) {
            // Passing the stored flag back means a non-round layout keeps its attribute radius,
            // while a round one is recomputed on each pass from the new height.
            mRoundView.setRound(mRoundView.getRound(), getMeasuredHeight());
        }
    }
}
