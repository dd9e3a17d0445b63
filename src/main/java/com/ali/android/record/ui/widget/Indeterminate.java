/*
 * Contract for a view whose indeterminate animation speed callers can set.
 */
package com.ali.android.record.ui.widget;

/**
 * 无确定动画封装
 */

public interface Indeterminate {
    void setAnimationSpeed(float speed);
}
