/*
 * Reads and writes typed values in one preferences file named "sp_mage", fetched on every call
 * from SharedPreferencesManager with the context from AppHolder. Each writer opens an editor, sets
 * or removes one key, commits at once and returns commit's result, or false if anything throws.
 * Readers return the stored value, or a default when the key is missing or the read throws. The
 * methods with and without the 2 suffix share one implementation.
 */
package com.calbenor.base.util;

import android.content.SharedPreferences;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.newsharedpreferences.SharedPreferencesManager;

public class SharedPrefsUtils {
    public static SharedPreferences getSharedPrefs() {
        return SharedPreferencesManager.getPreferences(AppHolder.getContext(), "sp_mage");
    }

    public static boolean putString(String key, String value) {
        try {
            SharedPreferences.Editor o = getSharedPrefs().edit();
            o.putString(key, value);
            // commit blocks until the write reaches storage and reports whether it succeeded.
            return o.commit();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getString2(String key, String defValue) {
        try {
            // A key stored with another type makes getString throw ClassCastException, which falls
            // back to defValue.
            return getSharedPrefs().getString(key, defValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public static boolean putLong(String key, long value) {
        try {
            SharedPreferences.Editor o = getSharedPrefs().edit();
            o.putLong(key, value);
            return o.commit();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static long getLong2(String key) {
        try {
            // There is no default parameter, so a missing key and a failed read both give 0.
            return getSharedPrefs().getLong(key, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean putInt(String key, int value) {
        try {
            SharedPreferences.Editor o = getSharedPrefs().edit();
            o.putInt(key, value);
            return o.commit();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getInt2(String key, int defValue) {
        try {
            return getSharedPrefs().getInt(key, defValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A failed read gives 0 whatever defValue is, while a missing key still gives defValue.
        return 0;
    }

    public static int getInt(String key, int defValue) {
        return getInt2(key, defValue);
    }

    public static Boolean putBoolean(String key, Boolean value) {
        try {
            SharedPreferences.Editor o = getSharedPrefs().edit();
            // value is unboxed here, so a null Boolean throws NullPointerException, which the
            // catch turns into false.
            o.putBoolean(key, value);
            return o.commit();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Boolean getBoolean2(String key, Boolean defaultValue) {
        try {
            // A null defaultValue throws on unboxing, and the catch then returns that null.
            return getSharedPrefs().getBoolean(key, defaultValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // The boxed primitive default is never null, so unboxing the result cannot fail.
        return getBoolean2(key, defaultValue);
    }

    public static boolean remove(String key) {
        try {
            SharedPreferences.Editor o = getSharedPrefs().edit();
            o.remove(key);
            return o.commit();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
