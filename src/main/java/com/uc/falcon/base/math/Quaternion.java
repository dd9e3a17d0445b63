/*
 * Stores a rotation that Matrix4.rotate turns into a matrix. Here it is set only from Euler
 * angles, in degrees or in radians, and each call replaces all four components.
 */
package com.uc.falcon.base.math;

/**
 * A rotation as a unit quaternion (x, y, z, w). A new one is the identity rotation.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1;

    /**
     * Angles in degrees; see setEulerAnglesRad.
     */
    public Quaternion setEulerAngles(float yaw, float pitch, float roll) {
        // Multiplies by PI / 180; for example, 90 degrees becomes about 1.5708 radians.
        return setEulerAnglesRad(yaw * (float) (Math.PI / 180), pitch * (float) (Math.PI / 180),
                roll * (float) (Math.PI / 180));
    }

    /**
     * Yaw turns about the y axis, pitch about x and roll about z, applied to a point in the order
     * roll, pitch, yaw (q = yaw * pitch * roll). Angles in radians.
     */
    public Quaternion setEulerAnglesRad(float yaw, float pitch, float roll) {
        // Half-angle sines and cosines of three single-axis quaternions are multiplied out; the
        // result is unit length because each factor is.
        float sinRoll = (float) Math.sin(roll * 0.5f);
        float cosRoll = (float) Math.cos(roll * 0.5f);
        float sinPitch = (float) Math.sin(pitch * 0.5f);
        float cosPitch = (float) Math.cos(pitch * 0.5f);
        float sinYaw = (float) Math.sin(yaw * 0.5f);
        float cosYaw = (float) Math.cos(yaw * 0.5f);
        x = cosYaw * sinPitch * cosRoll + sinYaw * cosPitch * sinRoll;
        y = sinYaw * cosPitch * cosRoll - cosYaw * sinPitch * sinRoll;
        z = cosYaw * cosPitch * sinRoll - sinYaw * sinPitch * cosRoll;
        w = cosYaw * cosPitch * cosRoll + sinYaw * sinPitch * sinRoll;
        return this;
    }
}
