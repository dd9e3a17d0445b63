/*
 * Sets up the bubble3 style from its bubble and cover drawables, with setMaxWidth(160), extra top,
 * bottom and left padding, a fixed minimum size and black text. BubbleRenderer reads these getters
 * and converts the padding and minimum sizes from dp to pixels.
 */
package com.ali.android.record.bean.bubble;

import android.graphics.Color;

import com.ali.android.R;

public class Bubble3Style extends BubbleItem {
    public Bubble3Style() {
        super(R.drawable.bubble3, R.drawable.cover_bubble3, 3);
        setMaxWidth(160);
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+3;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + 3;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft()+10;
    }

    @Override
    public int getMinHeight() {
        // Replaces the inherited minimum height, so the renderer makes every bubble3 bitmap at
        // least 50 dp tall.
        return 50;
    }

    @Override
    public int getMinWidth() {
        return 60;
    }

    @Override
    public int getTextColor() {
        return Color.BLACK;
    }

    @Override
    public String toString() {
        return "bubble3";
    }
}
