/*
 * A HeaderView with a TabLayout from R.layout.tab_layout added to it, sized to its content,
 * filling the height and centred. getPagerSlidingTab hands it to callers to connect and style.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ali.android.R;

public class TabHeaderView extends HeaderView{
    private TabLayout mPagerSlidingTab;

    public TabHeaderView(Context context) {
        // Both shorter constructors chain here, so every instance gets the tab bar.
        this(context, null, 0);
    }

    public TabHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with no parent, so its root's layout params are dropped and the params below
        // are the only ones used.
        mPagerSlidingTab = (TabLayout) View.inflate(context, R.layout.tab_layout, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(mPagerSlidingTab, params);
    }

    public TabLayout getPagerSlidingTab() {
        return mPagerSlidingTab;
    }
}
