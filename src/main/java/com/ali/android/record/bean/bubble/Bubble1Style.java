/*
 * Sets up the bubble1 style from its drawable resource and names it "bubble1" in toString.
 */
package com.ali.android.record.bean.bubble;

import com.ali.android.R;

public class Bubble1Style extends BubbleItem {
    public Bubble1Style() {
        super(R.drawable.bubble1, -1, 1);
    }

    @Override
    public String toString() {
        return "bubble1";
    }
}
