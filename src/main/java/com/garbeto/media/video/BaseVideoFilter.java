package com.garbeto.media.video;

import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.render.FrameDrawer;

/**
 * Keeps the matrix used to draw a texture from the source size into the target size, with
 * a scale type, horizontal flip and a pixel offset applied.
 */
public class BaseVideoFilter {
    protected FrameDrawer drawer;
    private int srcWidth;
    private int srcHeight;
    private int dstWidth;
    private int dstHeight;
    private int scaleType;
    private boolean flipped;
    protected float[] matrix = MatrixUtils.getOriginalMatrix();
    private int offsetX = 0;
    private int offsetY = 0;

    public BaseVideoFilter(FrameDrawer drawer){
        this.drawer = drawer;
    }

    public void setSourceSize(int width, int height) {
        // The matrix is rebuilt only when the size actually changes.
        if (width != this.srcWidth || height != this.srcHeight) {
            this.srcHeight = height;
            this.srcWidth = width;
            updateMatrix();
        }
    }

    public void setTargetSize(int width, int height){
        if (width != this.dstWidth || height != this.dstHeight) {
            this.dstHeight = height;
            this.dstWidth = width;
            updateMatrix();
        }
    }

    public void setScaleType(int scaleType) {
        if (scaleType != this.scaleType) {
            this.scaleType = scaleType;
            updateMatrix();
        }
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        updateMatrix();
    }

    private void updateMatrix() {
        MatrixUtils.getShowMatrix(matrix, scaleType, srcWidth, srcHeight, dstWidth, dstHeight);
        if(flipped) {
            MatrixUtils.flip(matrix, true, false);
        }
        // The pixel offset is converted to normalized units using dstWidth for x and dstHeight
        // for y. For example, 90 on a 720-wide target gives 0.25. A width or height of 0 skips
        // the offset.
        if(dstWidth != 0 && dstHeight != 0) {
            MatrixUtils.translate(matrix, offsetX * 2f / dstWidth, offsetY * 2f / dstHeight);
        }
    }

    public void setFlipped(boolean value) {
        this.flipped = value;
        updateMatrix();
    }

    public void draw(int texture) {
        if(drawer != null) {
            drawer.drawFrame(dstWidth, dstHeight, texture, matrix);
        }
    }

}
