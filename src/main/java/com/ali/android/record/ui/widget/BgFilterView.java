/*
 * Clips every child of this frame layout to the largest circle that fits the measured bounds,
 * centred in the view. The clip path is rebuilt on each draw pass, so it follows any size change.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 圆形裁剪的容器 view
 */

public class BgFilterView extends FrameLayout {

    private Path mClipPath = new Path();

    public BgFilterView(@NonNull Context context) {
        super(context);
    }

    public BgFilterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BgFilterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        mClipPath.reset();
        // The radius is half the shorter side. A 200x120 view gets radius 60, centred at (100,
        // 60), so the circle touches the top and bottom edges.
        float r = Math.min(getMeasuredWidth() / 2F, getMeasuredHeight() / 2f);
        // 以视图中心为基准
        mClipPath.addCircle(getMeasuredWidth() / 2F, getMeasuredHeight() / 2F, r, Path.Direction.CCW);
        canvas.clipPath(mClipPath);

        super.dispatchDraw(canvas);
    }
}
