/*
 * Sets up the bubble2 style from its bubble and cover drawables, keeps the inherited minimum
 * width, and names it "bubble2" in toString.
 */
package com.ali.android.record.bean.bubble;

import com.ali.android.R;

public class Bubble2Style extends BubbleItem {

    public Bubble2Style() {
        super(R.drawable.bubble2, R.drawable.cover_bubble2, 2);
    }

    @Override
    public int getMinWidth() {
        return super.getMinWidth();
    }

    @Override
    public String toString() {
        return "bubble2";
    }
}
