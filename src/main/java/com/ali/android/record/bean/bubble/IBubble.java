/*
 * Contract for a bubble style: text color, size limits, padding, a font size chosen from text
 * length, an id, its bitmap and text alignment. BubbleItem implements it with mostly fixed values,
 * and its equals compares ids through this interface.
 */
package com.ali.android.record.bean.bubble;

import android.content.Context;
import android.graphics.Bitmap;

public interface IBubble {
    /**
     * 获得文字颜色
     */
    int getTextColor();

    /**
     * 最小的 宽度
     */
    int getMinWidth();

    /**
     * 最大的 宽度
     */
    int getMaxWidth();

    /**
     * 最小的 高度
     */
    int getMinHeight();

    int getPaddingLeft();

    int getPaddingTop();

    int getPaddingRight();

    int getPaddingBottom();

    int getFontSize(int textLength);

    /**
     * 获得气泡的 id
     */
    int getId();

    /**
     * 获得气泡的bitmap
     */
    Bitmap getBitmap(Context cxt);

    /**
     * 文字的 对齐方式
     */
    int getTextAlign();
}
