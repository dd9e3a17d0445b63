/*
 * Contract for views whose text can be set from a string resource, a plain string or an item of a
 * string array.
 */
package com.calbenor.base.language;

import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;

public interface LanguagableView {
    public void setTextById(@StringRes int textId);
    public void setTextWithString(String text);
    public void setTextByArrayAndIndex(@ArrayRes int arrayId, @StringRes int itemIndex);
}
