/*
 * Returns column-major matrices as plain float arrays. getOriginalMatrix allocates a fresh
 * identity, and getMatrix overwrites the caller's array with a scale in x and y plus an offset,
 * then returns that same array.
 */
package com.uc.falcon.base.math;

/**
 * Column-major 4x4 matrices for drawing the default quad (-1..1 on both axes) into a target.
 */
public class MatrixUtils {

    /**
     * Codes matched by getMatrix; an unknown code takes the non-crop branch with no offset, so it
     * behaves like centerInside.
     */
    private static final int TYPE_FIT_XY = 0;
    private static final int TYPE_CENTER_CROP = 1;
    private static final int TYPE_CENTER_INSIDE = 2;
    private static final int TYPE_FIT_START = 3;
    private static final int TYPE_FIT_END = 4;
    private static final int TYPE_START_CROP = 5;
    private static final int TYPE_END_CROP = 6;

    /**
     * A new identity matrix.
     */
    public static float[] getOriginalMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Writes into matrix the scale and offset that place an image of imgWidth x imgHeight in a
     * view of viewWidth x viewHeight by scale type (the codes FaceDistortionParser gives: fitXY 0,
     * centerCrop 1, centerInside 2, fitStart 3, fitEnd 4, startCrop 5, endCrop 6). Crop types
     * cover the view and cut the overflow, the others fit inside it. Start aligns to -1, the side
     * where texture coordinate 0 lies, end to +1. For example, a square image in a 720x1280 view
     * with centerCrop scales x by 1280 / 720 and keeps y.
     */
    public static float[] getMatrix(float[] matrix, int type, int imgWidth, int imgHeight, int viewWidth,
                                    int viewHeight) {
        float[] identity = getOriginalMatrix();
        System.arraycopy(identity, 0, matrix, 0, 16);
        // fitXY and any non-positive size return the identity, which stretches the quad over the
        // whole view.
        if (type == TYPE_FIT_XY || imgWidth <= 0 || imgHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return matrix;
        }
        float imgRatio = (float) imgWidth / imgHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        boolean crop = type == TYPE_CENTER_CROP || type == TYPE_START_CROP || type == TYPE_END_CROP;
        float scaleX = 1;
        float scaleY = 1;
        // The image is wider than the view when imgRatio > viewRatio; cropping then widens x,
        // fitting shrinks y.
        if ((imgRatio > viewRatio) == crop) {
            scaleX = imgRatio / viewRatio;
        } else {
            // For example, a 1000x500 image (ratio 2) in a 720x1280 view (ratio 0.5625) with
            // centerInside takes this branch: scaleY = 0.5625 / 2, about 0.28, and scaleX stays 1.
            scaleY = viewRatio / imgRatio;
        }
        float offsetX = 0;
        float offsetY = 0;
        if (type == TYPE_FIT_START || type == TYPE_START_CROP) {
            // The scaled quad's left edge is -scaleX + offsetX; setting it to -1 gives offsetX =
            // scaleX - 1, so scaleX 1.78 gives 0.78. The end case mirrors this.
            offsetX = scaleX - 1;
            offsetY = scaleY - 1;
        } else if (type == TYPE_FIT_END || type == TYPE_END_CROP) {
            offsetX = 1 - scaleX;
            offsetY = 1 - scaleY;
        }
        // In column-major order, indices 0 and 5 are the x and y scale, and 12 and 13 are the x
        // and y translation.
        matrix[0] = scaleX;
        matrix[5] = scaleY;
        matrix[12] = offsetX;
        matrix[13] = offsetY;
        return matrix;
    }
}
