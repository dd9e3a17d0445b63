/*
 * A TextView whose constructor creates a RoundDrawableHelper, reads its attributes and replaces
 * the background with the helper's state-dependent rounded gradient. The corner radius is the one
 * read from attributes, and nothing here ties it to the measured height.
 */
package com.calbenor.android.ui.widgets.round;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {
    private IRoundView mRoundView;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mRoundView = new RoundDrawableHelper();
        mRoundView.init(context, attrs, defStyleAttr);
        mRoundView.setUp(this);
    }
}
