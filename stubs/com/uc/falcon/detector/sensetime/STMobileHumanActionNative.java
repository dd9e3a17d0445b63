// Plain stand-in for the SenseTime face and action detector natives, which cannot be had here: a
// detector that finds nothing.
package com.uc.falcon.detector.sensetime;

import android.content.res.AssetManager;

import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;

public class STMobileHumanActionNative {

    public int setParam(int type, float value) {
        return 0;
    }

    /**
     * Returns 0 (created); the model file is not read.
     */
    public int createInstanceFromAssetFile(String modelPath, int config, AssetManager assetManager) {
        return 0;
    }

    /**
     * Finds no face: the result holds none.
     */
    public DetectResult falconDetect(byte[] image, int rotation, long detectConfig, int pixelFormat,
                                     int width, int height) {
        DetectResult result = new DetectResult();
        result.faceCount = 0;
        result.faces = new FaceInfo[0];
        return result;
    }

    public void destroyInstance() {
    }
}
