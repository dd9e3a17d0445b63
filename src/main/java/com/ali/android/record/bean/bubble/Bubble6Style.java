/*
 * Sets up the bubble6 style from its bubble and cover drawables, with 5 more padding on every side
 * than the inherited values.
 */
package com.ali.android.record.bean.bubble;

import com.ali.android.R;

public class Bubble6Style extends  BubbleItem {
    public Bubble6Style() {
        super(R.drawable.bubble6, R.drawable.cover_bubble6, 6);
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop() + 5;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + 5;
    }

    @Override
    public int getPaddingLeft() {
        // Left and right padding also widen the layout, so the text wraps 10 dp sooner than with
        // the inherited padding.
        return super.getPaddingLeft() + 5;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight() + 5;
    }

    @Override
    public String toString() {
        return "bubble6";
    }
}
