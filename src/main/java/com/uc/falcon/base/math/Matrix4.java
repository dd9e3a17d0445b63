/*
 * A mutable matrix for GL transforms: each builder fills a scratch array with one basic transform
 * and folds it into val through a single shared multiply. Static helpers work on raw column-major
 * arrays. Every instance method changes val in place and returns this for chaining, and
 * setToProjection and setToLookAt overwrite val instead of combining with it.
 */
package com.uc.falcon.base.math;

/**
 * A 4x4 matrix stored column-major in val, the layout glUniformMatrix4fv takes with transpose
 * false: Mrc is row r, column c. translate, rotate and scale multiply on the right, so the last
 * one called is the first applied to a point.
 */
public class Matrix4 {
    /**
     * The index of row r, column c is c * 4 + r; for example M03 (row 0, column 3) is 12, which
     * holds the x translation.
     */
    public static final int M00 = 0;
    public static final int M01 = 4;
    public static final int M02 = 8;
    public static final int M03 = 12;
    public static final int M10 = 1;
    public static final int M11 = 5;
    public static final int M12 = 9;
    public static final int M13 = 13;
    public static final int M20 = 2;
    public static final int M21 = 6;
    public static final int M22 = 10;
    public static final int M23 = 14;
    public static final int M30 = 3;
    public static final int M31 = 7;
    public static final int M32 = 11;
    public static final int M33 = 15;

    /**
     * getValues returns this very array, so writes through it change the matrix.
     */
    public final float[] val = new float[16];

    /**
     * Scratch space reused by every translate, scale and rotate call on this instance.
     */
    private final float[] temp = new float[16];

    public Matrix4() {
        idt();
    }

    public Matrix4 idt() {
        for (int i = 0; i < 16; i++) {
            // Index i lies on the diagonal exactly when i % 5 == 0, which is true for 0, 5, 10 and
            // 15.
            val[i] = i % 5 == 0 ? 1 : 0;
        }
        return this;
    }

    public float[] getValues() {
        return val;
    }

    /**
     * Transposes in place by swapping each entry above the diagonal with its mirror; the diagonal
     * stays where it is.
     */
    public Matrix4 tra() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                float v = val[c * 4 + r];
                val[c * 4 + r] = val[r * 4 + c];
                val[r * 4 + c] = v;
            }
        }
        return this;
    }

    /**
     * this = this * matrix.
     */
    public Matrix4 mul(Matrix4 matrix) {
        multiply(val, matrix.val, val);
        return this;
    }

    /**
     * this = matrix * this.
     */
    public Matrix4 mulLeft(Matrix4 matrix) {
        multiply(matrix.val, val, val);
        return this;
    }

    public Matrix4 translate(float x, float y, float z) {
        setIdentity(temp);
        temp[M03] = x;
        temp[M13] = y;
        temp[M23] = z;
        multiply(val, temp, val);
        return this;
    }

    public Matrix4 scale(float x, float y, float z) {
        setIdentity(temp);
        temp[M00] = x;
        temp[M11] = y;
        temp[M22] = z;
        multiply(val, temp, val);
        return this;
    }

    /**
     * This is the rotation matrix of a unit quaternion, and the identity quaternion (0, 0, 0, 1)
     * yields the identity.
     */
    public Matrix4 rotate(Quaternion q) {
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        setIdentity(temp);
        temp[M00] = 1 - 2 * (yy + zz);
        temp[M01] = 2 * (xy - wz);
        temp[M02] = 2 * (xz + wy);
        temp[M10] = 2 * (xy + wz);
        temp[M11] = 1 - 2 * (xx + zz);
        temp[M12] = 2 * (yz - wx);
        temp[M20] = 2 * (xz - wy);
        temp[M21] = 2 * (yz + wx);
        temp[M22] = 1 - 2 * (xx + yy);
        multiply(val, temp, val);
        return this;
    }

    /**
     * Replaces this with a perspective projection for a camera looking down -z. fovy is the
     * vertical field of view in degrees and aspect is width / height.
     */
    public Matrix4 setToProjection(float near, float far, float fovy, float aspect) {
        // focal is cot(fovy / 2); for example fovy 90 gives 1, so x is scaled by 1 / aspect.
        float focal = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        setIdentity(val);
        val[M00] = focal / aspect;
        val[M11] = focal;
        // Together with M32 = -1, which makes w equal -z, these map view depth -near to -1 and
        // -far to +1 after the divide by w.
        val[M22] = (far + near) / (near - far);
        val[M23] = 2 * far * near / (near - far);
        val[M32] = -1;
        val[M33] = 0;
        return this;
    }

    /**
     * Replaces this with a view matrix for a camera at position looking at target, with up
     * giving the upward direction.
     */
    public Matrix4 setToLookAt(Vector3 position, Vector3 target, Vector3 up) {
        // forward is the unit direction from position to target; normalize returns all zeros if
        // the two points coincide.
        float[] forward = normalize(target.x - position.x, target.y - position.y, target.z - position.z);
        // right is forward cross up, normalized; an up parallel to forward gives a zero vector.
        float[] right = normalize(forward[1] * up.z - forward[2] * up.y,
                forward[2] * up.x - forward[0] * up.z,
                forward[0] * up.y - forward[1] * up.x);
        // The stored up is right cross forward, which is unit length and perpendicular to both, so
        // the given up only needs to point roughly upward.
        float upX = right[1] * forward[2] - right[2] * forward[1];
        float upY = right[2] * forward[0] - right[0] * forward[2];
        float upZ = right[0] * forward[1] - right[1] * forward[0];
        setIdentity(val);
        // The rows hold the camera axes, and the third row is -forward so the camera looks down
        // -z.
        val[M00] = right[0];
        val[M01] = right[1];
        val[M02] = right[2];
        val[M10] = upX;
        val[M11] = upY;
        val[M12] = upZ;
        val[M20] = -forward[0];
        val[M21] = -forward[1];
        val[M22] = -forward[2];
        // This translate is multiplied on the right, so position is moved to the origin before the
        // rotation, giving R * T.
        return translate(-position.x, -position.y, -position.z);
    }

    /**
     * Transforms the point vec (x, y, z) by the column-major matrix mat in place, translation
     * included, without a perspective divide.
     */
    public static void mulVec(float[] mat, float[] vec) {
        // Row r of the result is the dot product of row r (indices r, r + 4, r + 8, r + 12) with
        // (x, y, z, 1); row 3 is never read.
        float x = mat[M00] * vec[0] + mat[M01] * vec[1] + mat[M02] * vec[2] + mat[M03];
        float y = mat[M10] * vec[0] + mat[M11] * vec[1] + mat[M12] * vec[2] + mat[M13];
        float z = mat[M20] * vec[0] + mat[M21] * vec[1] + mat[M22] * vec[2] + mat[M23];
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
    }

    private static void setIdentity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    /**
     * Returns a new array, so callers may keep it.
     */
    private static float[] normalize(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0) {
            return new float[]{0, 0, 0};
        }
        return new float[]{x / length, y / length, z / length};
    }

    /**
     * out = a * b; out may be a or b.
     */
    private static void multiply(float[] a, float[] b, float[] out) {
        // Results go to a fresh array first, so out can alias a or b without reading entries that
        // were already overwritten.
        float[] result = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    // Entry (r, c) sums row r of a times column c of b.
                    sum += a[k * 4 + r] * b[c * 4 + k];
                }
                result[c * 4 + r] = sum;
            }
        }
        System.arraycopy(result, 0, out, 0, 16);
    }
}
