// Plain stand-in for the SenseTime licence check natives (libst_mobile), which cannot be had here.
// No native library is loaded, and every licence is refused: SenseMeDetector.init reports the
// failure and returns -1, so face detection stays off.
package com.uc.falcon.detector.sensetime;

import android.content.Context;

public class STMobileAuthentificationNative {

    /**
     * Whether the native library loaded; it never does here.
     */
    public static boolean soLoaded = false;

    /**
     * Returns a non-zero error code: no activation code is valid.
     */
    public static int checkActiveCodeFromBuffer(Context context, String license, int licenseSize,
                                                String activeCode, int activeCodeSize) {
        return -1;
    }

    /**
     * Returns null: no activation code is generated for any licence.
     */
    public static String generateActiveCodeFromBuffer(Context context, String license, int licenseSize) {
        return null;
    }
}
