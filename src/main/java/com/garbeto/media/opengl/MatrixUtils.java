/*
 * Builds 4x4 float matrices with android.opengl.Matrix that place a full-screen quad, and hands
 * out the quad's vertex and texture coordinate buffers. getShowMatrix and setCropMatrix reset the
 * array they are given, then scale or translate it in place. They return that same array so calls
 * can be chained. flip and translate build on what the array already holds, so they go after one
 * of those two. The identity factories allocate a new array on every call.
 */
package com.garbeto.media.opengl;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Position matrices (column-major 4x4, as GLES expects) that place a textured quad inside a
 * viewport. Scale types: 0 stretches the image over the view, 1 crops it to fill the view
 * (center crop), 2 fits it inside the view (center inside), 3 fills the view width and keeps the
 * aspect.
 */
public class MatrixUtils {

    /**
     * Any other value behaves like TYPE_FIT_XY, because the switch in getShowMatrix leaves both
     * scales at 1 for it.
     */
    public static final int TYPE_FIT_XY = 0;
    public static final int TYPE_CENTER_CROP = 1;
    public static final int TYPE_CENTER_INSIDE = 2;
    public static final int TYPE_FIT_WIDTH = 3;

    /**
     * A new identity array per call, so callers may change it without affecting anyone else.
     */
    public static float[] getOriginalMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    /**
     * Resets matrix and scales the unit quad so an image of imgWidth x imgHeight shows in a view
     * of viewWidth x viewHeight as the scale type says. Sizes of 0 leave the identity.
     */
    public static float[] getShowMatrix(float[] matrix, int type, int imgWidth, int imgHeight,
                                        int viewWidth, int viewHeight) {
        Matrix.setIdentityM(matrix, 0);
        if (imgWidth <= 0 || imgHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return matrix;
        }
        // Example: a 1920x1080 image (ratio 1.78) in a 1080x1920 view (0.5625). Center crop takes
        // the first branch, scaleX = 1.78 / 0.5625 ≈ 3.16, so the quad overhangs left and right
        // and the viewport clips it. Center inside sets scaleY = 0.5625 / 1.78 ≈ 0.32 instead,
        // leaving empty bands above and below.
        float imgRatio = (float) imgWidth / imgHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        switch (type) {
            case TYPE_CENTER_CROP:
                if (imgRatio > viewRatio) {
                    scaleX = imgRatio / viewRatio;
                } else {
                    scaleY = viewRatio / imgRatio;
                }
                break;
            case TYPE_CENTER_INSIDE:
                if (imgRatio > viewRatio) {
                    scaleY = viewRatio / imgRatio;
                } else {
                    scaleX = imgRatio / viewRatio;
                }
                break;
            case TYPE_FIT_WIDTH:
                // Width always stays the full view. For a 1080x1920 image (0.5625) in a 1920x1080
                // view (1.78), scaleY ≈ 3.16 and the quad runs past the top and bottom. A wider
                // image gives scaleY below 1 and bands instead.
                scaleY = viewRatio / imgRatio;
                break;
            default:
                break;
        }
        // Scaling is about the origin, which is the view centre in device coordinates, so every
        // scale type stays centred. z is left at 1.
        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
        return matrix;
    }

    /**
     * Gives the same result as getShowMatrix, as does setScaleTypeMatrix below.
     */
    public static float[] applyScaleType(float[] matrix, int type, int imgWidth, int imgHeight,
                                         int viewWidth, int viewHeight) {
        return getShowMatrix(matrix, type, imgWidth, imgHeight, viewWidth, viewHeight);
    }

    public static float[] setScaleTypeMatrix(float[] matrix, int type, int imgWidth, int imgHeight,
                                             int viewWidth, int viewHeight) {
        return getShowMatrix(matrix, type, imgWidth, imgHeight, viewWidth, viewHeight);
    }

    /**
     * Resets matrix so that the crop rectangle (pixels of a width x height frame, y from the top)
     * fills the whole viewport.
     */
    public static float[] setCropMatrix(float[] matrix, int width, int height, int cropX, int cropY,
                                        int cropWidth, int cropHeight) {
        Matrix.setIdentityM(matrix, 0);
        if (width <= 0 || height <= 0 || cropWidth <= 0 || cropHeight <= 0) {
            return matrix;
        }
        // Example: a 1000-pixel-wide frame with a 500-pixel-wide crop gives scaleX = 2, so the
        // crop's width spans the viewport.
        float scaleX = (float) width / cropWidth;
        float scaleY = (float) height / cropHeight;
        // Centre of the crop rectangle in normalized device coordinates of the full frame.
        float centerX = ((cropX + cropWidth / 2f) / width) * 2f - 1f;
        // The crop's y counts down from the top, while device y points up, hence the subtraction
        // from 1.
        float centerY = 1f - ((cropY + cropHeight / 2f) / height) * 2f;
        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
        // scaleM followed by translateM post-multiplies, so each vertex is first shifted by minus
        // the crop centre and then scaled. Example: crop x 0, width 500 of 1000 gives centerX =
        // -0.5. Vertex x = -1 maps to (-1 + 0.5) * 2 = -1, and x = 0 maps to 1, so the left half
        // fills the view.
        Matrix.translateM(matrix, 0, -centerX, -centerY, 0f);
        return matrix;
    }

    public static float[] flip(float[] matrix, boolean x, boolean y) {
        if (x || y) {
            // Post-multiplied, so the mirror happens in quad space before the earlier scale. Since
            // both are about the origin, the result stays centred.
            Matrix.scaleM(matrix, 0, x ? -1f : 1f, y ? -1f : 1f, 1f);
        }
        return matrix;
    }

    /**
     * Moves the result by x, y in normalized device coordinates, after every other transform.
     */
    public static float[] translate(float[] matrix, float x, float y) {
        // In column-major order, elements 12 and 13 are the x and y of the translation column.
        // Adding to them shifts the final position no matter which scale came before.
        matrix[12] += x;
        matrix[13] += y;
        return matrix;
    }

    /*
     * Identity matrices and the vertex and texture coordinate buffers of a full-screen quad drawn
     * as a triangle strip.
     */
    private static final float[] VERTICES_3D = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };

    /**
     * Allocates a new identity array each time; the create and get variants below only call this.
     */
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
        // Vertex order is bottom-left, bottom-right, top-left, top-right, which a triangle strip
        // turns into the two triangles of the quad.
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
        // Needs eight values, one s, t pair for each of the four vertices in the order above.
        return GlUtils.toFloatBuffer(texCoords);
    }
}
