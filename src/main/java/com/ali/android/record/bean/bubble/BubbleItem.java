/*
 * One selectable speech-bubble style: a thumbnail resource for the picker, a drawing resource that
 * doubles as its id, and fixed layout values returned through IBubble. Equality is by id across
 * any IBubble, so two items built on the same iconRes count as the same bubble.
 */
package com.ali.android.record.bean.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class BubbleItem implements IBubble {

    /*是否被选中的气泡标识，若选中会有选中框显示*/
    private boolean selected = false;
    /*气泡在选择列表中显示的图片资源*/
    protected int imageRes;

    //气泡绘制用的图片资源，同时作为气泡的id
    protected int iconRes;

    public int type;
    //气泡的最大宽度
    protected int maxWidth = 297;

    public BubbleItem(int imageRes, int iconRes, int type) {
        this.imageRes = imageRes;
        this.iconRes = iconRes;
        this.type = type;
    }

    public void setSelected(boolean select) {
        this.selected = select;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getImageRes() {
        return imageRes;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public int getTextColor() {
        return Color.WHITE;
    }

    @Override
    public int getMinWidth() {
        return 20;
    }

    @Override
    public int getMinHeight() {
        return 0;

    }

    @Override
    public int getPaddingLeft() {
        return 12;
    }

    @Override
    public int getPaddingTop() {
        return 8;
    }

    @Override
    public int getPaddingRight() {
        return 12;
    }

    @Override
    public int getPaddingBottom() {
        return 8;
    }

    @Override
    public Bitmap getBitmap(Context cxt) {
        // Each call decodes a new Bitmap from iconRes; nothing here keeps the result.
        return BitmapFactory.decodeResource(cxt.getResources(), iconRes);
    }

    @Override
    public int getTextAlign() {
        return 0;
    }

    @Override
    public int getId() {
        // The drawing resource is the id; BubbleState.bubbleImg is matched against this value when
        // a saved bubble is restored.
        return iconRes;
    }


    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof fails on null.
        if (!(obj instanceof IBubble)) {
            return false;
        }

        int id = getId();
        IBubble bubble = (IBubble) obj;
        int id1 = bubble.getId();
        return id == id1;
    }

    @Override
    public int getFontSize(int textLength) {

        // Longer text gets a smaller size in steps: up to 9 characters give 40, 10 to 15 give 34,
        // 16 to 23 give 28, 24 to 29 give 24, and 30 or more give 18.
        if (textLength < 10) {
            return 40;
        }
        if (textLength < 16) {
            return 34;
        }
        if (textLength < 24) {
            return 28;
        }
        if (textLength < 30) {
            return 24;
        }

        return 18;
    }
}
