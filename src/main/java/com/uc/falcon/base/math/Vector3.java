/*
 * A mutable vector whose mul overwrites its own components with the transformed point and returns
 * this for chaining.
 */
package com.uc.falcon.base.math;

/**
 * A point or direction in 3D space. mul treats it as a point (w = 1).
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Transforms this point by the matrix, translation included, without a perspective divide.
     */
    public Vector3 mul(Matrix4 matrix) {
        float[] m = matrix.val;
        // Same arithmetic as Matrix4.mulVec: each row is dotted with (x, y, z, 1). The new values
        // wait in locals so later rows still read the old x, y and z.
        float nx = m[Matrix4.M00] * x + m[Matrix4.M01] * y + m[Matrix4.M02] * z + m[Matrix4.M03];
        float ny = m[Matrix4.M10] * x + m[Matrix4.M11] * y + m[Matrix4.M12] * z + m[Matrix4.M13];
        float nz = m[Matrix4.M20] * x + m[Matrix4.M21] * y + m[Matrix4.M22] * z + m[Matrix4.M23];
        x = nx;
        y = ny;
        z = nz;
        return this;
    }
}
