/*
 * Process-wide holder of the supported app languages and the selected one. init runs once, picks
 * the entry that matches the device's default locale and applies it. setLanguage switches to a
 * given index, applies it to both the given context and the application context, then notifies the
 * registered listeners. Listeners are held through weak references, so registering does not keep a
 * listener reachable.
 */
package com.calbenor.base.language;

import android.content.Context;

import com.calbenor.base.util.LocaleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageManager {

    private static class InstanceHolder {
        private static LanguageManager instance = new LanguageManager();
    }

    /**
     * Makes init read and apply the device locale at most once per process.
     */
    private boolean initialized;
    /**
     * Index into languages; it stays 0 (English) when no entry matches the device language.
     */
    private int currentIndex;
    private List<LanguageOption> languages = Arrays.asList(
            new LanguageOption("en", "English"),
            new LanguageOption("ar", "اللغة العربية")
    );

    /**
     * Cleared references are skipped during notification but never removed from this list.
     */
    private List<WeakReference<LanguageChangeListener>> listeners = new ArrayList<>();

    private LanguageManager() {

    }

    public static LanguageManager getInstance() {
        return InstanceHolder.instance;
    }

    public List<LanguageOption> getLanguages() {
        return languages;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getLanguageCode(int index) {
        return languages.get(index).getCode();
    }

    public String getCurrentLanguageCode() {
        return languages.get(currentIndex).getCode();
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }

        initialized = true;

        Locale locale = Locale.getDefault();
        String deviceLanguage = locale.getLanguage();
        String language = LocaleUtils.normalizeLanguage(deviceLanguage);

        for (int i = 0, size = languages.size(); i < size; i++) {
            LanguageOption option = languages.get(i);
            // Each option code goes through Locale first, so it is compared in the same form that
            // Locale.getLanguage gives for the device.
            Locale loc = new Locale(option.getCode());
            String langCode = loc.getLanguage();
            if (language.equals(langCode)) {
                currentIndex = i;
                break;
            }
        }
        //set locale language
        LocaleUtils.setLocale(context, getCurrentLanguageCode());
    }

    /**
     * The index must lie within languages, because getLanguageCode indexes the list directly, and
     * currentIndex is assigned before that lookup.
     */
    public void setLanguage(Context context, int index) {
        currentIndex = index;
        String code = getInstance().getLanguageCode(index);
        LocaleUtils.setLocale(context, code);

        //apply to the application context too
        LocaleUtils.setLocale(context.getApplicationContext(), code);

        // Listeners run on the caller's thread after both contexts have been updated.
        notifyListeners();
    }

    private void notifyListeners() {
        for (WeakReference<LanguageChangeListener> listenerRef : listeners) {
            if (listenerRef == null) {
                continue;
            }
            LanguageChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLanguageChanged();
            }
        }
    }

    public void addListener(LanguageChangeListener listener) {
        listeners.add(new WeakReference<LanguageChangeListener>(listener));
    }

    public boolean isArabic() {
        return getCurrentLanguageCode().equals("ar");
    }

    /**
     * Right-to-left is derived only from the Arabic check, since Arabic is the only right-to-left
     * entry in the list.
     */
    public boolean isRtl() {
        return isArabic();
    }
}
