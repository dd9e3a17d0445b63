// Plain stand-in for the UC Apollo native player's set-up entry points. The native libraries
// cannot load here; playback hands on to android.media.MediaPlayer (see MediaPlayer).
package com.UCMobile.Apollo;

import android.content.Context;

public class Apollo {
    private static boolean loadFromAppLibPath;
    private static String appLibPath;

    public static void setLoadLibraryFromAppLibPath(boolean fromAppLibPath) {
        loadFromAppLibPath = fromAppLibPath;
    }

    public static void updateAppLibPath(Context context) {
        appLibPath = context.getApplicationInfo().nativeLibraryDir;
    }

    public static void initialize(Context context, int mode) {
        if (appLibPath == null) {
            updateAppLibPath(context);
        }
    }
}
