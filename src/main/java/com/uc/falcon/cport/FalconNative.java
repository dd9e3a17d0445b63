/*
 * Declares the JNI entry points that FalconInstance and other callers reach, all implemented in
 * the native library loaded by the static block when the class is first initialized. Overloads
 * without a handle act on shared SDK or GL state, and those taking a long act on one instance
 * created by createInstance.
 */
package com.uc.falcon.cport;

import android.content.res.AssetManager;
import android.util.Log;

public class FalconNative {

    static {
        try {
            Log.d("FalconNative", "FalconNative Class Loader " + FalconNative.class.getClassLoader().toString());
            // On Android this resolves to libfalcon.so in the app's native library directories.
            System.loadLibrary("falcon");
        } catch (UnsatisfiedLinkError e) {
            // The error is only logged, so the class still initializes and the first native method
            // call then throws UnsatisfiedLinkError.
            Log.d("FalconNative", "Failed to load falcon so");
            e.printStackTrace();
        }
    }

    public static native int initSDK(AssetManager assetManager);

    public static native int unInitSDK();

    public static native int init(AssetManager assetManager, String path);

    public static native int init(long nativeId);

    /**
     * Returns the handle that every long nativeId parameter below expects.
     */
    public static native long createInstance();

    /**
     * The overloads without a handle, here and in glProcess and glDestroy, take no instance
     * argument.
     */
    public static native int glInit();

    public static native int glInit(long nativeId);

    public static native int glProcess(long nativeId, int w, int h, int location);

    public static native int glProcess(int w, int h, int location);

    public static native int glDestroy(long nativeId);

    public static native void glDestroy();

    public static native int process(long nativeId, String path, int w, int h, int locationId);

    public static native int setEffect(long nativeId, String path);

    public static native int release(long nativeId);

    public static native void setPose(long nativeId, int type, float x, float y, float z,
                                      float rotateX, float rotateY, float rotateZ);

    public static native void setPose(long nativeId, int type, float[] data);

    public static native void setParticleParams(long nativeId, int particleId,
                                      int key, double value);
    
    public static native void startSystem(long nativeId);
    public static native void stopSystem(long nativeId);
    public static native void setParticleMat(long nativeId, float[] mat);
}
