/*
 * Sets up the bubble4 style from its bubble and cover drawables, with more top and side padding, a
 * fixed minimum of 70 by 40 and black text.
 */
package com.ali.android.record.bean.bubble;

import android.graphics.Color;

import com.ali.android.R;

public class Bubble4Style extends BubbleItem {
    public Bubble4Style() {
        super(R.drawable.bubble4, R.drawable.cover_bubble4, 4);
    }

    @Override
    public int getPaddingTop() {
        // The renderer moves the text down by this padding before drawing it, which leaves room at
        // the top of the bubble4 background.
        return super.getPaddingTop() + 10;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft() + 3;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight() + 3;
    }

    @Override
    public int getMinHeight() {
        return 40;
    }

    @Override
    public int getMinWidth() {
        return 70;
    }

    @Override
    public int getTextColor() {
        return Color.BLACK;
    }

    @Override
    public String toString() {
        return "bubble4";
    }
}
