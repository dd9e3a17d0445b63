package com.garbeto.media.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Copies the current frame of a decoder's external OES texture into a new 2D texture of its own,
 * so the decoder surface can take the next frame while this one is kept (reverse playback holds a
 * whole GOP). Each copy must be given back with releaseTexture. Needs the GL context current.
 */
public class FrameRenderer {
    private int program = -1;
    private int inputTexture = -1;
    private int width;
    private int height;
    private int framebuffer = -1;
    private final FloatBuffer vertices = GlUtils.toFloatBuffer(GlUtils.QUAD_VERTICES);
    private final FloatBuffer texCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    private final float[] posMatrix = MatrixUtils.getOriginalMatrix();

    public static int createProgram() {
        return GlUtils.createProgram(GlUtils.VERTEX_SHADER, GlUtils.FRAGMENT_SHADER_OES);
    }

    public void setProgram(int program) {
        this.program = program;
    }

    /**
     * Without an input texture the copy samples whatever SurfaceTexture.updateTexImage left bound
     * to GL_TEXTURE_EXTERNAL_OES.
     */
    public void setInputTexture(int textureId) {
        this.inputTexture = textureId;
    }

    public void setOesTextureId(int textureId) {
        setInputTexture(textureId);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the new texture holding the frame drawn with texMatrix.
     */
    public int drawToTexture(float[] texMatrix) {
        if (program <= 0) {
            program = createProgram();
        }
        if (framebuffer <= 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        int texture = GlUtils.createTexture(width, height);
        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glViewport(0, 0, width, height);
        GlUtils.drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTexture, posMatrix,
                texMatrix, vertices, texCoords);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        return texture;
    }

    public int copyTexture(float[] texMatrix) {
        return drawToTexture(texMatrix);
    }

    public int draw(float[] texMatrix) {
        return drawToTexture(texMatrix);
    }

    public void releaseTexture(int textureId) {
        GlUtils.deleteTexture(textureId);
    }

    public void recycleTexture(int textureId) {
        releaseTexture(textureId);
    }

    public void release() {
        if (framebuffer > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = -1;
        }
        if (program > 0) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}
