/*
 * Drives a native 3D particle system together with two native cameras and a transform matrix. The
 * two-argument create builds the system, places it at the origin and makes a matrix that flips Y;
 * setViewSize must then be called, because process does nothing until a camera exists. cameraId
 * renders and is moved by setCameraPosition and setLookAt, while defaultCameraId, built with the
 * same settings, keeps its initial pose and serves the projection helpers. A handle of -1 means
 * absent, and dispose sets each back to -1 after freeing it, so a second dispose does nothing.
 */
package com.uc.falcon.cport;

public class ParticleSystem3D {

    private long nativeId = -1l;
    /**
     * Set only by the two-argument create; the one-argument create leaves it at 0, and process
     * passes it as is.
     */
    private long matId;
    /**
     * Camera used by process and moved by setCameraPosition and setLookAt.
     */
    private long cameraId = -1l;
    private float screenX;
    private float screenY;
    /**
     * Camera that keeps its initial pose; cameraProject and cameraUnProject use it when no id is
     * given.
     */
    private long defaultCameraId = -1;

    public ParticleSystem3D() {
    }

    public void create(String configPath, String cameraPath) {
        this.nativeId = createInstance(configPath, cameraPath);
        // Runs after nativeId is assigned, so setPosition's -1 check passes and the system starts
        // at the origin.
        setPosition(0, 0, 0);
        this.matId = createMat();
        // Negates Y only: a point (x, 2, z) becomes (x, -2, z).
        matScale(this.matId, 1.0f, -1.0f, 1.0f);
    }

    public void setViewSize(float width, float height) {
        screenX = width;
        screenY = height;
        // Old cameras are freed before new ones replace them, so resizing does not leave earlier
        // native cameras allocated.
        if (cameraId != -1) {
            releaseCamera(cameraId);
        }
        if (defaultCameraId != -1) {
            releaseCamera(defaultCameraId);
        }
        // atan(0.5 / 1) is about 0.4636 rad, or 26.57 degrees, and doubling gives a field of view
        // of about 53.13 degrees.
        double degree =
                Math.atan(0.5f / 1) * 180 / Math.PI * 2;
        // Aspect is width / height in float, e.g. 1080 by 1920 gives 0.5625; a zero height gives
        // an infinite or NaN aspect rather than an exception. Near is 1 and far 500.
        this.cameraId =
                initCamera((float) degree, width / height, 1, 500);

        degree =
                Math.atan(0.5f / 1) * 180 / Math.PI * 2;
        this.defaultCameraId =
                initCamera((float) degree, width / height, 1, 500);

    }

    /**
     * The viewport comes from screenX and screenY, so those fields must be set first; setViewSize
     * assigns them before calling here.
     */
    public long initCamera(float fov, float aspect, float near, float far) {
        long cameraId = createCamera(fov, aspect, near, far);
        cameraSetPosition(cameraId, 0, 0, 0);
        // Camera sits at the origin looking toward -Z with +Y up.
        cameraLookAt(cameraId, 0, 0, -1, 0, 1, 0);
        // The float size is truncated, e.g. 1080.7 becomes 1080.
        cameraViewPort(cameraId, 0, 0, (int) screenX, (int) screenY);
        return cameraId;
    }

    public void create(String configPath) {
        this.nativeId = createInstance(configPath, null);
    }

    public void setPosition(float x, float y, float z) {
        if (nativeId != -1) {
            setPosition(nativeId, x, y, z);
        }
    }

    private static native long createInstance(String configPath, String cameraPath);

    private static native float getDuration(long nativeId);

    private static native void update(long nativeId, float dt);

    private static native void setPosition(long nativeId, float x, float y, float z);

    private static native void resetSystem(long nativeId);

    private static native void stopSystem(long nativeId);

    private static native void process(long nativeId, long cameraId, long matId);

    private static native void dispose(long nativeId);

    private static native long createCamera(float fov, float aspect, float near, float far);

    private static native void cameraSetPosition(long cameraId, float x, float y, float z);

    private static native void cameraLookAt(long cameraId,
            float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ);

    private static native void cameraViewPort(long cameraId, int x, int y, int w, int h);

    private static native void cameraProject(long cameraId, float x, float y, float z, float[] out);

    private static native void cameraUnProject(long cameraId, float x, float y, float z, float[] out);

    private static native void releaseCamera(long cameraId);

    private static native long createMat();

    private static native void matTranslate(long matId, float x, float y, float z);

    private static native void matScale(long matId, float x, float y, float z);

    public float[] cameraProject(long cid, float x, float y, float z) {
        // Two zeros come back when the camera id is -1.
        float[] out = new float[2];
        if (cid != -1) {
            cameraProject(cid, x, y, z, out);
        }
        return out;
    }

    public float[] cameraProject(float x, float y, float z) {
        return cameraProject(defaultCameraId, x, y, z);
    }

    public float[] cameraUnProject(long cid, float x, float y, float z) {
        // Returns three zeros when the camera id is -1.
        float[] out = new float[3];
        if (cid != -1) {
            cameraUnProject(cid, x, y, z, out);
        }
        return out;
    }

    public float[] cameraUnProject(float x, float y, float z) {
        return cameraUnProject(defaultCameraId, x, y, z);
    }

    public void setCameraPosition(float x, float y, float z) {
        if (cameraId != -1) {
            cameraSetPosition(cameraId, x, y, z);
        }
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
            float centerZ) {
        if (cameraId != -1) {
            cameraLookAt(cameraId, eyeX, eyeY, eyeZ, centerX, centerY, centerZ);
        }
    }

    public void startSystem() {
        if (nativeId != -1) {
            resetSystem(nativeId);
        }
    }

    public void stopSystem() {
        if (nativeId != -1) {
            stopSystem(nativeId);
        }
    }

    public void update(float dt) {
        if (nativeId != -1) {
            update(nativeId, dt);
        }
    }

    public void process() {
        // Both the system and the render camera must exist; before setViewSize this call does
        // nothing.
        if (nativeId != -1 && cameraId != -1) {
            process(nativeId, cameraId, matId);
        }
    }

    public void dispose() {
        if (nativeId != -1) {
            dispose(nativeId);
            // Marking the handle freed makes the guards in every other method skip native calls
            // afterwards.
            nativeId = -1;
        }
        if (cameraId != -1) {
            releaseCamera(cameraId);
            cameraId = -1;
        }
        if (defaultCameraId != -1) {
            releaseCamera(defaultCameraId);
            defaultCameraId = -1;
        }
    }
}
