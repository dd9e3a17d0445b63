/*
 * Callback that LanguageManager invokes after the app language has been switched.
 */
package com.calbenor.base.language;

public interface LanguageChangeListener {
    void onLanguageChanged();
}
