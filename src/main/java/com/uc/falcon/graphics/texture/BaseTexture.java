/*
 * Holds the size, texture id and input shared by all textures. Subclasses fill width, height and
 * textureId in load, and bind loads lazily before binding to a texture unit.
 */
package com.uc.falcon.graphics.texture;

import android.opengl.GLES20;

import com.uc.falcon.base.model.Input;
import com.uc.falcon.graphics.core.GlUtils;

public abstract class BaseTexture implements ITexture {

    protected int width;
    protected int height;
    protected int textureId = -1;
    protected Input input;

    public BaseTexture(String path) {
        this.input = new Input(path);
    }

    /**
     * Calls load while textureId is -1, then binds only a positive id to unit GL_TEXTURE0 +
     * target. A false return lets callers bind another texture instead.
     */
    public boolean bind(int target) {
        if (textureId == -1) {
            load();
        }
        if (textureId > 0) {
            GlUtils.checkGlError();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + target);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
            GlUtils.checkGlError();
            return true;
        }
        return false;
    }

    public void dispose() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = -1;
    }

    public int getState() {
        return ITexture.UNKNOW;
    }

    /**
     * Drops the id without deleting the GL object, so the next bind loads again.
     */
    public void clean() {
        textureId = -1;
    }

    @Override
    public void update() {
    }
}
