// Plain stand-in for the UC Apollo player's context helper.
package com.UCMobile.Apollo.util;

import android.content.Context;

import java.io.File;

public class ContextUtils {
    /** The app's data directory, ending with a separator so callers can append a folder name. */
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir + File.separator;
    }
}
