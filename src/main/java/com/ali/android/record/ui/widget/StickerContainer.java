/*
 * A ViewGroup that measures each child against its own measure specs and then lays every child out
 * centred on its own middle, stacking them on top of each other. Nothing here positions a child
 * anywhere else.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class StickerContainer extends ViewGroup {

    public StickerContainer(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing this flag lets the container draw itself.
        setWillNotDraw(false);
    }

    public StickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public StickerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The size is halved as an int before the float conversion, so a 301-pixel width gives a
        // centre at 150.
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int halfHeight = child.getMeasuredHeight() / 2;
            int halfWidth = child.getMeasuredWidth() / 2;
            // Container 300 wide, child measured 100: the child spans 100 to 200.
            child.layout((int) (cx - halfWidth), (int) (cy - halfHeight),
                    (int) (cx + halfWidth), (int) (cy + halfHeight));
        }
    }
}
