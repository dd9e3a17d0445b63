/*
 * Loads two font files from assets once, when the class is first used, and can swap them into the
 * static default fields of Typeface by reflection. The regular font serves as both SANS_SERIF and
 * DEFAULT, and the semibold one as DEFAULT_BOLD.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.calbenor.base.app.AppHolder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages custom typefaces for the application.
 * Loads and overrides default Typeface fields with custom fonts from assets.
 */
public class TypefaceManager {

    private static Map<String, Typeface> typefaces = new HashMap<>();

    static {
        // Runs on first access to the class, so AppHolder must already hold a context by then.
        loadTypefaces();
    }

    private static void loadTypefaces() {
        AssetManager mgr = AppHolder.getContext().getAssets();
        Typeface sans_serif = Typeface.createFromAsset(mgr, "fonts/Cairo-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(mgr, "fonts/Cairo-SemiBold.ttf");
        typefaces.put("SANS_SERIF", sans_serif);
        typefaces.put("DEFAULT", sans_serif);
        typefaces.put("DEFAULT_BOLD", bold);
    }

    public static void applyTypefaces(Context context) {
        Set<String> labels = typefaces.keySet();
        for (Iterator<String> it = labels.iterator(); it.hasNext(); ) {
            String label = it.next();
            Typeface typeface = typefaces.get(label);
            // Each map key is also the name of the Typeface field it replaces, so the keys must
            // match those field names exactly.
            overrideTypefaceField(label, typeface);
        }
    }

    private static void overrideTypefaceField(String fieldName, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, typeface);

        } catch (NoSuchFieldException e) {
            // A missing or inaccessible field is logged and skipped, and the remaining fields are
            // still replaced.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static Typeface getBoldTypeface() {
        return typefaces.get("DEFAULT_BOLD");
    }

    public static Typeface getDefaultTypeface() {
        return typefaces.get("DEFAULT");
    }
}
