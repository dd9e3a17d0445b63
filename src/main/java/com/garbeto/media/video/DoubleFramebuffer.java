/*
 * Manages two offscreen framebuffers and selects one by an index, so a renderer can draw into one
 * while the other keeps the last result. Each buffer gets an RGBA texture as its colour
 * attachment. A caller draws between bindWriteTarget and unbind, then calls swap so the next pass
 * writes into the other buffer. Each buffer is created the first time it is bound, at the size
 * given to the constructor, so that first bind must run with a GL context current. Creation and
 * binding both record the framebuffer that was bound before and restore it afterwards, so the
 * caller's render target survives the pass.
 */
package com.garbeto.media.video;

import android.opengl.GLES20;

public class DoubleFramebuffer {
    public DoubleFramebuffer(int width, int height, boolean mirrored) {
        this.width = width;
        this.height = height;
        this.mirrored = mirrored;
    }

    private int width;
    private int height;
    private boolean mirrored;
    private Framebuffer[] buffers = new Framebuffer[2];
    /**
     * Always 0 or 1; it selects the buffer that binding, unbinding and getTextureId act on.
     */
    private int index = 0;

    public int bindWriteTarget() {
        // The buffer is created on first use, which creates the GL framebuffer and texture on the
        // thread that draws.
        if (buffers[index] == null) {
            buffers[index] = new Framebuffer(width, height);
        }
        return buffers[index].bindFramebuffer();
    }

    public void unbind() {
        if(buffers[index] != null) {
            // Rebinds the framebuffer that was bound when bindWriteTarget ran, so bind and unbind
            // must be paired without a swap between them.
            buffers[index].unbindFramebuffer();
        }
    }

    public void swap() {
        // XOR with 1 switches the index, so 0 becomes 1 and 1 becomes 0.
        index = index ^ 1;
    }

    public void release() {
        // Deletes the GL objects in both slots and clears the slots, so a later bind creates new
        // ones; the GL context must be current.
        if (buffers[0] != null) {
            buffers[0].release();
            buffers[0] = null;
        }
        if (buffers[1] != null) {
            buffers[1].release();
            buffers[1] = null;
        }
    }

    public int getTextureId() {
        // Reports the texture of the currently selected slot, so after swap it is the other
        // buffer's texture. It returns -1 if that slot has not been bound yet.
        if (buffers[index] != null) {
            return buffers[index].getTexture();
        }
        return -1;
    }

    private class Framebuffer {
        // [0] 之前绑定的帧缓冲, [1] 本帧缓冲, [2] 纹理
        private int[] ids = new int[3];

        Framebuffer(int width, int height) {

            // 保存当前绑定的帧缓冲
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids, 0);

            // 新建一个Frame Buffer
            GLES20.glGenFramebuffers(1, ids, 1);
            // 生成一个纹理
            GLES20.glGenTextures(1, ids, 2);

            // 将此图像与之前构造好的FBO绑定 ,激活纹理单元0
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // 绑定纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[2]);

            // 缩小过滤为线性插值
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // 放大过滤为线性插值
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // 纹理坐标超出范围时截取到边缘
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // 使用默认的图片格式，新建一个空的纹理Buffer
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            // 2D纹理与帧缓冲区对象相关联
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[2], 0);

            // 恢复之前绑定的帧缓冲
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        }

        int bindFramebuffer() {
            // 保存当前绑定的帧缓冲, 解绑时恢复
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
            // Returns the framebuffer name; ids[0] now holds the binding to restore in
            // unbindFramebuffer.
            return ids[1];
        }

        int unbindFramebuffer() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
            return ids[0];
        }

        int getTexture() {
            return ids[2];
        }

        void release() {
            GLES20.glDeleteFramebuffers(1, ids, 1);
            GLES20.glDeleteTextures(1, ids, 2);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
