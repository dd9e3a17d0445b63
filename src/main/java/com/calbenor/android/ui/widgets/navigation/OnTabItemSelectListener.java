package com.calbenor.android.ui.widgets.navigation;

/**
 * OnTabItemSelectListener
 */

public interface OnTabItemSelectListener {
    /**
     * Item Selected
     *
     * @param position Index
     * @param tag   Tag
     */
    void onSelected(int position, Object tag);

    /**
     * 点击
     *
     * @param position 下标
     * @param tag      Tag
     */
    void onRepeatClick(int position, Object tag);
}
