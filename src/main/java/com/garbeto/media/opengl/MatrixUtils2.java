package com.garbeto.media.opengl;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Identity matrices and the vertex and texture coordinate buffers of a full-screen quad drawn as a
 * triangle strip.
 */
public class MatrixUtils2 {

    private static final float[] VERTICES_3D = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };

    public static float[] identity() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    public static float[] createIdentity() {
        return identity();
    }

    public static float[] createIdentityMatrix() {
        return identity();
    }

    public static float[] getIdentityMatrix() {
        return identity();
    }

    public static float[] createMatrix() {
        return identity();
    }

    /**
     * x, y, z per vertex (12-byte stride).
     */
    public static FloatBuffer createVertexBuffer() {
        return GlUtils.toFloatBuffer(VERTICES_3D);
    }

    /**
     * s, t per vertex (8-byte stride), matching createVertexBuffer.
     */
    public static FloatBuffer createTexCoordBuffer() {
        return GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    }

    /**
     * Texture coordinates given as s, t pairs in the vertex order of the quad.
     */
    public static FloatBuffer fromArray(float[] texCoords) {
        return GlUtils.toFloatBuffer(texCoords);
    }
}
