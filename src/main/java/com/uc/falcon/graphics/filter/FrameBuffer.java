/*
 * Wraps one offscreen framebuffer whose color target is a single texture, with an optional 16-bit
 * depth renderbuffer. The GL objects are created lazily on the first bind or copy, so those calls
 * need a current GL context. mIdTemp holds the ids: slot 0 the framebuffer, 1 the binding active
 * before, 2 the renderbuffer and 3 the color texture. bind saves the caller's viewport and
 * framebuffer binding, and unBind restores them. The two calls must therefore be paired and not
 * nested, because a nested bind overwrites the saved values.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;

/**
 * @description : 离屏渲染的FrameBuffer
 **/

public class FrameBuffer implements FBO {
    // 离屏渲染的变量
    private int[] mIdTemp = new int[4];
    /**
     * Makes create generate the texture and framebuffer only once; dispose does not reset it.
     */
    private boolean isFrameCreated = false;

    // 当前离屏buffer对象的变量记录
    private int texType = GLES20.GL_TEXTURE_2D;
    private int texFormat = GLES20.GL_RGBA;
    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private int width = 720;
    private int height = 1280;
    private int minParams = GLES20.GL_LINEAR;
    private int maxParams = GLES20.GL_LINEAR;
    private int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    private int wrapT = GLES20.GL_CLAMP_TO_EDGE;
    private boolean hasRenderBuffer = false;
    private int bindTextureId = 0;
    // 翻转
    private boolean needSwap = false;
    // 缓存当前视口，便于bind和unBind
    private int[] viewport = new int[4];

    public FrameBuffer(int width, int height, boolean hasRenderBuffer) {
        this.width = width;
        this.height = height;
        this.hasRenderBuffer = hasRenderBuffer;
    }

    // 新生成一个离屏纹理
    private void genTexture(int use) {
        GLES20.glGenTextures(1, mIdTemp, use);
        GLES20.glBindTexture(texType, mIdTemp[use]);
        // Passing null allocates width×height RGBA storage without uploading pixels; 720×1280
        // gives 720*1280*4 bytes.
        GLES20.glTexImage2D(texType, 0, texFormat, this.width, this.height, 0, texFormat, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_MIN_FILTER, minParams);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_MAG_FILTER, maxParams);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_WRAP_T, wrapT);
    }

    private void create() {
        if (!isFrameCreated) {
            genTexture(3);
            bindTextureId = mIdTemp[3];
            // Saves the binding active before creation so it can be rebound once the attachments
            // are set, leaving the caller's binding unchanged.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);
            GLES20.glGenFramebuffers(1, mIdTemp, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texType, bindTextureId, 0);
            if (this.hasRenderBuffer) {
                GLES20.glGenRenderbuffers(1, mIdTemp, 2);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mIdTemp[2]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.width, this.height);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mIdTemp[2]);
                GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[1]);
            this.isFrameCreated = true;
        }
    }

    @Override
    public void dispose() {
        GLES20.glDeleteTextures(1, mIdTemp, 3);
        GLES20.glDeleteFramebuffers(1, mIdTemp, 0);
        GLES20.glDeleteRenderbuffers(1, mIdTemp, 2);
    }

    @Override
    public void bind() {
        this.create();
        // Captures the viewport and the current binding before switching so unBind can restore
        // both; create runs first so its own save and restore of slot 1 cannot clobber this value.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.viewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[0]);
        GLES20.glViewport(0, 0, this.width, this.height);
    }

    @Override
    public void unBind() {
        if (mIdTemp != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[1]);
        }
        GLES20.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
    }

    @Override
    public void swap() {
        this.needSwap = true;
    }

    /**
     * Copies texture id into this object's own texture. id is attached for a moment as the color
     * target, so glCopyTexSubImage2D reads from it over this object's full width×height. The
     * object's own texture is then reattached and the previous binding restored. The viewport is
     * not changed.
     */
    @Override
    public void copy(int id) {
        this.create();
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texType, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bindTextureId);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texType, bindTextureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[1]);
    }

    @Override
    public int getCacheTextureId() {
        // Returns 0 until the first bind or copy has created the texture.
        return bindTextureId;
    }


    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
