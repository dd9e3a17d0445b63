/*
 * Sets the app language in two steps: the language is stored under RunTime's user-language key,
 * then applied to the process default locale and to a context's resources. updateLocale,
 * wrapContext and applyLocale read the stored value back and apply it again, and they change
 * nothing while none is stored.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.newsharedpreferences.SharedPreferencesManager;

import java.util.Locale;

/**
 * Applies the app language (RunTime "language_user", kept in the "sp_mage" preferences) to the
 * default locale and to the resources of a context.
 */
public class LocaleUtils {

    public static String normalizeLanguage(String language) {
        // E.g. " EN " gives "en"; apply does not normalize its own input.
        return language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Saves the language and applies it to this context at once.
     */
    public static void setLocale(Context context, String language) {
        if (context == null || TextUtils.isEmpty(language)) {
            return;
        }
        // Stored before applying, so later updateLocale calls bring back this language.
        RunTime.setValue(RunTime.KEY_LANGUAGE_USER, language);
        apply(context, language);
    }

    /**
     * Runs from attachBaseContext, before AppHolder holds a context, so the saved language is read
     * through the base context itself.
     */
    public static Context wrapContext(Context base) {
        updateLocale(base);
        return base;
    }

    /**
     * Re-applies the saved language, e.g. after a configuration change reset it.
     */
    public static void updateLocale(Context context) {
        if (context == null) {
            return;
        }
        String language = SharedPreferencesManager.getPreferences(context, "sp_mage")
                .getString(RunTime.KEY_LANGUAGE_USER, null);
        if (!TextUtils.isEmpty(language)) {
            apply(context, language);
        }
    }

    public static void applyLocale(Context context) {
        updateLocale(context);
    }

    private static void apply(Context context, String language) {
        Locale locale = new Locale(language);
        // setDefault changes the locale for the whole process, which also drives number and date
        // formatting.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // A copy is changed so the live configuration stays as it is until updateConfiguration.
        // setLayoutDirection makes right-to-left languages mirror the layout.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
