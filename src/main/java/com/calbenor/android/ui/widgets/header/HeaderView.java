/*
 * Extends the other class of the same name, reached through its full name. After the superclass
 * builds its views, this adds two code-built children using FrameLayout layout params: an end icon
 * and a divider. Both start GONE. The public setters only forward to those two views, so nothing
 * appears until a caller makes them visible.
 */
package com.calbenor.android.ui.widgets.header;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;

/**
 * The app's title bar: the recording module's header (back image, title, optional right view)
 * plus an end icon button ("end1") and a bottom divider line, both hidden until asked for.
 */
public class HeaderView extends com.ali.android.record.ui.widget.HeaderView {

    private ImageView end1Image;
    private View divider;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both sides of the square icon come from this dimension resource.
        int size = getResources().getDimensionPixelSize(R.dimen.header_end_icon_size);
        end1Image = new ImageView(context);
        end1Image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        end1Image.setVisibility(GONE);
        FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(size, size);
        endParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Added after the superclass's views, so it draws above them where they overlap at the end
        // edge.
        addView(end1Image, endParams);

        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(com.calbenor.base.R.color.app_divider_color));
        divider.setVisibility(GONE);
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.general_divider_line_height));
        dividerParams.gravity = Gravity.BOTTOM;
        addView(divider, dividerParams);
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Takes a View visibility constant directly, unlike setDividerVisible, which takes a boolean.
     */
    public void setEnd1Visibility(int visibility) {
        end1Image.setVisibility(visibility);
    }

    public void setEnd1ImageResource(@DrawableRes int resId) {
        end1Image.setImageResource(resId);
    }

    public void setOnEnd1ClickListener(OnClickListener listener) {
        end1Image.setOnClickListener(listener);
    }
}
