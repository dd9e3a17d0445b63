/*
 * Horizontal bar of tabs built through the Controller returned by create(). Tabs are added, a
 * listener and a starting index may be set, and build() then adds each tab as a child and selects
 * the starting tab. The selected index mIndex is shared by build, the click handlers and
 * setCurrentItem. A click on a new tab is reported through onSelected, and a tap on the current
 * tab through onRepeatClick; setCurrentItem changes the selection without calling the listener.
 */
package com.calbenor.android.ui.widgets.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * BottomNavigationLayout
 *
 */
public class BottomNavigationLayout extends LinearLayout {

    private static final String TAG = "BottomNavigationLayout";

    private List<TabItem> mTabItems = new ArrayList<>();

    /**
     * The selected tab: the one build() selects (the first by default), then the last tapped or set.
     */
    private int mIndex = 0;

    private OnTabItemSelectListener mOnTabItemSelectListener;


    public BottomNavigationLayout(Context context) {
        super(context);
    }

    public BottomNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置当前Bottom
     * @param position int
     */
    public void setCurrentItem(int position) {
        // A position outside the list deselects every tab and leaves mIndex unchanged.
        for (int i = 0; i < mTabItems.size(); i++) {
            TabItem tabItem = mTabItems.get(i);
            if (i == position) {
                tabItem.setTabItemSelected(true);
                mIndex = i;
            } else {
                tabItem.setTabItemSelected(false);
            }
        }
    }

    /**
     * The controller is an inner class and edits this layout's tab list, index and listener
     * directly.
     */
    public Controller create() {
        return new TabController();
    }

    class TabController implements Controller {

        @Override
        public Controller addTabItem(TabItem tabItem) {
            mTabItems.add(tabItem);
            return this;
        }

        @Override
        public Controller build() {
            // One params object is shared by every tab; weight 1 splits the bar's extra width
            // equally among them.
            LayoutParams layoutParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER;

            for (final TabItem tabItem : mTabItems) {
                tabItem.setLayoutParams(layoutParams);
                BottomNavigationLayout.this.addView(tabItem, layoutParams);
                tabItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        for (int i = 0; i < mTabItems.size(); i++) {
                            TabItem tabItem = mTabItems.get(i);
                            // Matched by identity with the clicked view. Clicking the already
                            // selected tab reports onRepeatClick instead.
                            if (mTabItems.get(i) == v) {
                                // set tab item selected
                                tabItem.setTabItemSelected(true);
                                if (mOnTabItemSelectListener != null && i == mIndex) {
                                    mOnTabItemSelectListener.onRepeatClick(i, v.getTag());
                                } else if (mOnTabItemSelectListener != null) {
                                    mOnTabItemSelectListener.onSelected(i, v.getTag());
                                }
                                // Updated after the callback so that the check above compares
                                // against the previous selection.
                                mIndex = i;
                            } else {
                                tabItem.setTabItemSelected(false);
                            }
                        }

                    }
                });
            }

            // Call addTabItemClickListener before build() to receive onSelected for the starting
            // tab. build() needs at least one tab, or get(mIndex) throws.
            setSelectBottom();

            return this;

        }

        @Override
        public Controller addTabItemClickListener(OnTabItemSelectListener tabItemClickListener) {
            mOnTabItemSelectListener = tabItemClickListener;
            return this;
        }

        @Override
        public Controller setSelect(int index) {
            // Checked against the tabs added so far, so call this after addTabItem. A larger index
            // is ignored and the selection stays where it was.
            if (index < mTabItems.size()) {
                mIndex = index;
            }
            return this;
        }

    }

    /**
     * 设置选中
     */
    private void setSelectBottom() {
        // Marks the starting tab with View.setSelected on the tab itself, and always reports it as
        // onSelected, never onRepeatClick.
        mTabItems.get(mIndex).setSelected(true);
        if (mOnTabItemSelectListener != null) {
            mOnTabItemSelectListener.onSelected(mIndex, mTabItems.get(mIndex).getTag());
        }
    }

}
