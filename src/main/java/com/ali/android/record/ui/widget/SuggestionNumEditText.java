/*
 * A single-line, start-aligned text field built on LineNumEditText, with a 40-character cap and a
 * colour value set for it, exposing the cap through getMaxCharacters.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.calbenor.base.widget.LineNumEditText;

public class SuggestionNumEditText extends LineNumEditText {
    public SuggestionNumEditText(Context context) {
        super(context);
        init(context, null);
    }

    public SuggestionNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SuggestionNumEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inherited fields are assigned before initView runs. The colour is ARGB white with alpha
        // 0x4D out of 0xFF.
        mMaxColor = 0x4DFFFFFF;
        mMaxCharacters = 40;
        super.initView(context, attrs);
        setMaxLines(1);
        setSingleLine();
        // Start alignment and gravity follow the layout direction, so text hugs the right edge in
        // RTL.
        setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        setGravity(Gravity.START);
    }

    public int getMaxCharacters() {
        return mMaxCharacters;
    }
}
