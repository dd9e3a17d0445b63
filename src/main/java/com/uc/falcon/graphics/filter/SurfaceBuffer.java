/*
 * FBO that renders to the default framebuffer (0) and reports a fixed size and a caller-supplied
 * texture; copy, swap and dispose do nothing.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.FBO;

import static android.opengl.GLES20.*;

public class SurfaceBuffer implements FBO {

    private int[] mIdTemp = new int[1];
    private int width;
    private int height;
    private int inputTexture;

    public SurfaceBuffer(int width, int height, int inputTexture) {
        this.width = width;
        this.height = height;
        this.inputTexture = inputTexture;
    }

    @Override
    public void copy(int matchTextureId) {
        // do nothing
    }

    @Override
    public void bind() {
        // Saves the current binding so unBind can restore it; a nested bind overwrites the saved
        // id.
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, mIdTemp, 0);
        glBindFramebuffer( GL_FRAMEBUFFER, 0);
    }

    @Override
    public void unBind() {
        glBindFramebuffer( GL_FRAMEBUFFER, mIdTemp[0]);
    }

    @Override
    public void swap() {
    }

    @Override
    public int getCacheTextureId() {
        return inputTexture;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void dispose() {

    }
}
