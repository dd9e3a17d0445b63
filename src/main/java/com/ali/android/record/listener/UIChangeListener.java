/*
 * Requests hiding or showing the tab.
 */
package com.ali.android.record.listener;

/**
 * 描述:页面UI改变事件隐藏或者显示
 */
public interface UIChangeListener {
    void hideTab();

    void showTab();


}
