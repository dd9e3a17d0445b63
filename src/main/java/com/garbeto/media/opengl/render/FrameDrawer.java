/*
 * Draws one texture as a quad with a single shader program, either into whatever framebuffer is
 * bound or into a DoubleFramebuffer. Every draw method ends in render. render creates the program
 * on first use and gives GlUtils.drawQuad the placement matrix, falling back to baseMatrix when
 * none is given, plus the shared transformMatrix. The many draw methods differ only in their
 * target and in the matrix they pass. transformMatrix and baseMatrix are live arrays that callers
 * may change between draws.
 */
package com.garbeto.media.opengl.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.garbeto.media.opengl.GlUtils;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.video.DoubleFramebuffer;

import java.nio.FloatBuffer;

/**
 * Draws a texture as a full quad onto the screen or into a DoubleFramebuffer. The matrix
 * arguments place the quad (see MatrixUtils); the transform matrix maps the texture coordinates,
 * and the base matrix is the placement used when no matrix is given. init and every draw need the
 * GL context current.
 */
public class FrameDrawer {
    /**
     * Set once; it chooses both the fragment shader and the texture target, so every texture drawn
     * must be of that kind.
     */
    private final boolean oes;
    /**
     * -1 means no program; only values above 0 are treated as a live program by init and release.
     */
    private int program = -1;
    private final float[] transformMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] baseMatrix = MatrixUtils.getOriginalMatrix();
    private final FloatBuffer vertices = GlUtils.toFloatBuffer(GlUtils.QUAD_VERTICES);
    private final FloatBuffer texCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);

    public FrameDrawer(boolean oes) {
        this.oes = oes;
    }

    /**
     * For 2D textures, such as framebuffer outputs.
     */
    public static FrameDrawer create() {
        return new FrameDrawer(false);
    }

    /**
     * The combiner draws the decoder's SurfaceTexture, an external OES texture.
     */
    public static FrameDrawer createForCombine() {
        return new FrameDrawer(true);
    }

    /**
     * The cover screen draws its own framebuffer textures.
     */
    public static FrameDrawer createForCover() {
        return new FrameDrawer(false);
    }

    public void init() {
        // Compiles only when there is no program, so repeated init calls and the call inside
        // render reuse the same one.
        if (program <= 0) {
            program = GlUtils.createProgram(GlUtils.VERTEX_SHADER,
                    oes ? GlUtils.FRAGMENT_SHADER_OES : GlUtils.FRAGMENT_SHADER_2D);
        }
    }

    public void release() {
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        // Reset so that a later init or draw builds a new program.
        program = -1;
    }

    /**
     * The live texture matrix; callers may fill it, for example from SurfaceTexture.
     */
    public float[] getTransformMatrix() {
        // Returned without copying, so a change affects every later draw until it is overwritten.
        return transformMatrix;
    }

    public float[] getBaseMatrix() {
        return baseMatrix;
    }

    public void draw(int width, int height, int texture) {
        drawFrame(width, height, texture, baseMatrix);
    }

    /**
     * Draws into the currently bound framebuffer with a width x height viewport.
     */
    public void drawFrame(int width, int height, int texture, float[] matrix) {
        // Only the viewport is set; the caller decides what framebuffer, screen or offscreen, is
        // bound.
        GLES20.glViewport(0, 0, width, height);
        render(texture, matrix);
    }

    public void drawToScreen(int width, int height, int texture, float[] matrix) {
        drawFrame(width, height, texture, matrix);
    }

    public void drawTransformed(int width, int height, int texture, float[] matrix) {
        drawFrame(width, height, texture, matrix);
    }

    public int drawTexture(boolean swap, DoubleFramebuffer target, int texture) {
        return drawTexture(swap, target, texture, baseMatrix, null);
    }

    public int drawToFramebuffer(boolean swap, DoubleFramebuffer target, int texture) {
        return drawTexture(swap, target, texture, baseMatrix, null);
    }

    public int drawToFramebuffer(boolean swap, DoubleFramebuffer target, int texture, float[] matrix) {
        return drawTexture(swap, target, texture, matrix, null);
    }

    public int drawToFramebufferTransformed(boolean swap, DoubleFramebuffer target, int texture, float[] matrix) {
        return drawTexture(swap, target, texture, matrix, null);
    }

    /**
     * Draws into target and returns its texture. With swap the other buffer of target is written
     * and cleared first, so texture may be target's own current output; without it the current
     * buffer is drawn over, for composing several draws. viewport is x, y, width, height, or null
     * for the whole target.
     */
    public int drawTexture(boolean swap, DoubleFramebuffer target, int texture, float[] matrix, int[] viewport) {
        if (swap) {
            // Swapping before binding means the buffer being written is not the one texture may be
            // read from.
            target.swap();
        }
        target.bindWriteTarget();
        if (viewport != null) {
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        } else {
            // With no viewport the whole target is drawn, at the size target reports.
            GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        }
        if (swap) {
            // Only a swapped buffer is cleared, to opaque black, so its old contents don't show
            // through areas the quad leaves uncovered. Without swap, earlier draws remain and
            // several quads can be combined.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        render(texture, matrix);
        // Unbound after drawing, so later draws do not go into target by accident.
        target.unbind();
        return target.getTextureId();
    }

    private void render(int texture, float[] matrix) {
        // Builds the program on first use when init was never called, which is why any draw path
        // works with just a current context.
        init();
        GlUtils.drawQuad(program, oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D,
                texture, matrix != null ? matrix : baseMatrix, transformMatrix, vertices, texCoords);
    }
}
