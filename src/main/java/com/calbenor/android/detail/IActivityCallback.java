/*
 * Host activity events that DetailListFragment passes on to its current page.
 */
package com.calbenor.android.detail;

public interface IActivityCallback {
    void onWindowFocusChanged(boolean hasFocus);

    boolean onBackPressed();
}
