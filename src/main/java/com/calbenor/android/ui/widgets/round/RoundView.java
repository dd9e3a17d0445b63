/*
 * A plain View whose constructor creates a RoundDrawableHelper, reads its attributes and installs
 * the helper's state-dependent rounded gradient as its background. Its corner radius comes only
 * from those attributes.
 */
package com.calbenor.android.ui.widgets.round;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class RoundView extends View {
    private IRoundView mRoundView;

    public RoundView(Context context) {
        this(context, null);
    }

    public RoundView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mRoundView = new RoundDrawableHelper();
        mRoundView.init(context, attrs, defStyleAttr);
        mRoundView.setUp(this);
    }

}
