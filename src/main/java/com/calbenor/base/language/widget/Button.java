/*
 * Button whose text follows app language changes through a LanguageTextSetter and is always
 * centered. The constructors chain to the three-argument form with the platform button style,
 * which creates and binds the setter. The LanguagableView methods forward to the setter so that
 * the text source is recorded for reloading.
 */
package com.calbenor.base.language.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;

import com.calbenor.base.language.LanguagableView;
import com.calbenor.base.language.LanguageTextSetter;

public class Button extends android.widget.Button implements LanguagableView {
    LanguageTextSetter languageView;

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        languageView = new LanguageTextSetter();
        languageView.bind(this, attrs);
        // Gravity is set after binding, so it overrides any gravity that comes from XML attributes
        // or the style.
        setGravity(Gravity.CENTER);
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
