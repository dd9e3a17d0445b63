package com.calbenor.android.ui.widgets.maskview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * Strategy a host view delegates to: call initMask once from the constructor, then forward every
 * onSizeChanged and onDraw.
 */
public interface IMask {

    /**
     * 颜色
     */
    int MASK_TYPE_COLOR = 0;

    /**
     * 图片
     */
    int MASK_TYPE_BITMAP = 1;

    /**
     * 初始化Mask
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    void initMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr);

    /**
     * 尺寸变化
     * @param resources Resources
     * @param w int
     * @param h int
     * @param oldw int
     * @param oldh int
     */
    void onSizeChanged(Resources resources, int w, int h, int oldw, int oldh);

    /**
     * Draw
     *
     * @param canvas Canvas
     */
    void onDraw(Canvas canvas);
}
