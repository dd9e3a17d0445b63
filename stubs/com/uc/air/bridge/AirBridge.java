// Plain stand-in for the AirBridge hand and segmentation natives, which cannot be had here: no
// model is loaded and nothing is ever detected.
package com.uc.air.bridge;

import android.content.res.AssetManager;

public class AirBridge {

    /**
     * Returns -1: no model is loaded.
     */
    public static int addModelFromAssetFile(int type, String assetPath, AssetManager assetManager) {
        return -1;
    }

    public static int config(int mode, int width, int height, int format) {
        return 0;
    }

    /**
     * Returns null: no hand and no mask are found.
     */
    public static AirResult detect(int type, byte[] image, int rotation, boolean mirror, int format) {
        return null;
    }
}
