/*
 * Wraps a native 2D particle system whose handle is created in the constructor; public methods
 * forward that handle to private native methods. initWithFile loads a configuration and, when the
 * native duration is positive, stops the system at once, so it stays idle until start() resets it.
 * dispose frees the native side but leaves the handle value unchanged.
 */
package com.uc.falcon.cport;

public class ParticleSystem {

    private long nativeId = -1l;

    public ParticleSystem() {
        nativeId = createInstance();
    }

    public void initWithFile(String file) {
        initWithFile(nativeId, file);
        // With a positive duration the loaded system is stopped right away and waits for start();
        // a zero or negative duration leaves it as loading left it.
        if (getDuration() > 0) {
            stop();
        }
    }

    public void setMatrix(float[] mat) {
        // Only this method checks the handle; the others pass it to native code unchecked.
        if (nativeId != -1) {
            setMatrix(nativeId, mat);
        }
    }

    public void start() {
        // Starting is done by resetting the native system.
        resetSystem(nativeId);
    }

    private static native long createInstance();

    private static native void initWithFile(long nativeId,String file);

    public void stop() {
        stopSystem(nativeId);
    }

    public void setSourcePosition(int x, int y) {
        setSourcePosition(nativeId, x, y);
    }

    private static native void resetSystem(long nativeId);

    private static native void stopSystem(long nativeId);

    private static native void setSourcePosition(long nativeId, int x, int y);

    private static native void process(long nativeId, int w, int h);

    private static native void update(long nativeId, float dt);

    private static native float getDuration(long nativeId);

    private static native void dispose(long nativeId);

    private static native void setMatrix(long nativeId, float[] mat);

    public void update(float dt) {
        update(nativeId, dt);
    }

    public void process(int w, int h) {
        process(nativeId, w, h);
    }

    public void dispose() {
        dispose(nativeId);
    }

    public float getDuration() {
        return getDuration(nativeId);
    }
}
