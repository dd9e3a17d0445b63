/*
 * Platform TextView subclass whose text and hint are reloaded on a language change through a
 * LanguageTextSetter created in the constructor. The one- and two-argument constructors chain to
 * the three-argument one with a default style attribute of 0. The LanguagableView setters delegate
 * to the LanguageTextSetter so it records where the text came from.
 */
package com.calbenor.base.language.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;

import com.calbenor.base.language.LanguagableView;
import com.calbenor.base.language.LanguageTextSetter;

public class TextView extends android.widget.TextView implements LanguagableView {

    LanguageTextSetter languageView;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        languageView = new LanguageTextSetter();
        languageView.bind(this, attrs);
    }

    @Override
    public void setTextById(@StringRes int textId) {
        languageView.setTextResource(textId);
    }

    @Override
    public void setTextWithString(String text) {
        languageView.setTextString(text);
    }

    @Override
    public void setTextByArrayAndIndex(int arrayId, int itemIndex) {
        languageView.setTextFromArray(arrayId, itemIndex);
    }
}
