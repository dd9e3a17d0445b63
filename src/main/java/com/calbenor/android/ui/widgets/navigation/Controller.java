/*
 * Chained builder steps for a bottom navigation bar; each call returns a Controller so calls can
 * be strung together.
 */
package com.calbenor.android.ui.widgets.navigation;

/**
 * Bottom Controller
 *
 */

public interface Controller {
    Controller addTabItem(TabItem tabItem);

    Controller build();

    Controller addTabItemClickListener(OnTabItemSelectListener tabItemClickListener);

    Controller setSelect(int index);
}
