/*
 * Remembers where a TextView's text and hint came from, so they can be reloaded from resources
 * when the language changes. bind reads the android:text and android:hint attributes of the
 * inflated view and registers with LanguageManager. The setters record the current text source,
 * and onLanguageChanged re-reads that resource or array item under the new locale.
 */
package com.calbenor.base.language;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class LanguageTextSetter implements LanguageChangeListener {

    private static Map<String, Typeface> fontCache = new HashMap<>();
    private static String regularFontPath = "fonts/Changa-Regular.ttf";
    private static String mediumFontPath = "fonts/Changa-Medium.ttf";

    private int hintResId;
    private TextView textView;
    private Context context;
    /**
     * -1 means no text resource is known and 0 means the text was set from a string or an array;
     * only positive ids are reloaded.
     */
    private int textResId = -1;
    private int arrayResId;
    private int arrayIndex;

    public void bind(TextView textView, AttributeSet attrs) {
        this.textView = textView;
        this.context = textView.getContext();

        if (attrs != null) {
            //when the text is starting with '@'
            String textAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","text");
            // A resource reference arrives as '@' followed by the numeric id. The first character
            // is dropped and the rest is parsed, and literal text that fails to parse leaves the
            // field unchanged.
            if (textAttr != null && textAttr.length() >= 2) {
                try {
                    textResId = Integer.parseInt(textAttr.substring(1));
                } catch (NumberFormatException e) {
                }
            }

            String hintAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","hint");
            if (hintAttr != null && hintAttr.length() >= 2) {
                try {
                    hintResId = Integer.parseInt(hintAttr.substring(1));
                } catch (NumberFormatException e) {
                }
            }
        }
        // The manager keeps only a weak reference, so this helper stays alive through the view's
        // own field that holds it.
        LanguageManager.getInstance().addListener(this);
        refresh();
    }

    public void setTextResource(int resId) {
        this.textResId = resId;
        textView.setText(resId);
    }

    public void setTextString(String text) {
        // Clearing both sources means a later language change leaves this literal text untouched.
        this.textResId = 0;
        this.arrayResId = 0;
        textView.setText(text);
    }

    public void setTextFromArray(int arrId, int index) {
        this.arrayResId = arrId;
        this.arrayIndex = index;
        this.textResId = 0;

        String[] strings = context.getResources().getStringArray(arrId);
        // The index must lie inside the array. textResId is cleared, so the array item is used
        // on reload.
        textView.setText(strings[index]);
    }

    @Override
    public void onLanguageChanged() {
        // Any exception here is swallowed, so the manager's notification loop goes on to the
        // remaining listeners.
        try {
            // A text resource takes precedence over an array item when both are set.
            if (textResId > 0) {
                textView.setText(textResId);
            } else if (arrayResId > 0){
                String[] strings = context.getResources().getStringArray(arrayResId);
                textView.setText(strings[arrayIndex]);
            }

            // The hint is reloaded only when bind found a hint resource, since no setter changes
            // hintResId.
            if (hintResId > 0) {
                textView.setHint(hintResId);
            }

            refresh();
        } catch (Exception e){}
    }

    private void refresh() {
    }
}
