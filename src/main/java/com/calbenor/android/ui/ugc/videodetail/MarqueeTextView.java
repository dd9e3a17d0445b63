/*
 * TextView that is always focusable and always reports itself focused. TextView behaviour that
 * depends on focus, such as marquee scrolling of ellipsized text, then runs without the view
 * holding real focus.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView{

    public MarqueeTextView(Context context) {
        super(context);
        setFocusable(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
