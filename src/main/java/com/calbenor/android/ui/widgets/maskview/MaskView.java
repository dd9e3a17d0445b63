/*
 * View with no content of its own that paints only a ShapeMask: a filled rounded-corner color
 * shape or a scaled bitmap. Constructors chain into the three-argument one, which hands the
 * attributes to the mask, and size changes are forwarded so the mask knows its bounds.
 */
package com.calbenor.android.ui.widgets.maskview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角Mask
 */
public class MaskView extends View {

    private IMask mIMask = new ShapeMask();

    public MaskView(Context context) {
        this(context, null, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIMask.initMask(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIMask.onSizeChanged(getResources(), w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called; the mask is the whole picture.
        mIMask.onDraw(canvas);
    }

}
