/*
 * Fifth selector bubble, passing its drawable, cover and number 5 to BubbleItem.
 */
package com.ali.android.record.bean.bubble;

import com.ali.android.R;

/**
 * The fifth bubble of the selector; sizes and colors are inherited.
 */
public class BubbleStyleFive extends BubbleItem {
    public BubbleStyleFive() {
        super(R.drawable.bubble5, R.drawable.cover_bubble5, 5);
    }

    @Override
    public String toString() {
        return "bubble5";
    }
}
