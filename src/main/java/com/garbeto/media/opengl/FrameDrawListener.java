package com.garbeto.media.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Blends a bitmap (a watermark or a bottom bar) over the frame being drawn, stretched over a
 * width x height viewport. Renderers call it around each frame: onCreated or onFrameStart builds
 * its GL objects, onDraw or onFrameEnd draws it. Needs the GL context current except for the
 * setters.
 */
public class FrameDrawListener {
    private Bitmap bitmap;
    private boolean rotate;
    private int width;
    private int height;
    private int program = -1;
    private int texture = -1;
    private final FloatBuffer vertices = GlUtils.toFloatBuffer(GlUtils.QUAD_VERTICES);
    private final FloatBuffer texCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    private final float[] posMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] texMatrix = MatrixUtils.getOriginalMatrix();

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * With rotate the bitmap is drawn upside down, for targets that are read back bottom row
     * first.
     */
    public void setBitmap(Bitmap bitmap, boolean rotate) {
        this.bitmap = bitmap;
        this.rotate = rotate;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onSizeChanged(int width, int height) {
        setSize(width, height);
    }

    public boolean isInitialized() {
        return program > 0;
    }

    public void init() {
        if (program > 0) {
            return;
        }
        program = GlUtils.createProgram(GlUtils.VERTEX_SHADER, GlUtils.FRAGMENT_SHADER_2D);
        texture = GlUtils.createTexture(bitmap);
        Matrix.setIdentityM(texMatrix, 0);
        if (!rotate) {
            // Bitmap rows are uploaded top first; flipping t draws the bitmap upright.
            Matrix.translateM(texMatrix, 0, 0f, 1f, 0f);
            Matrix.scaleM(texMatrix, 0, 1f, -1f, 1f);
        }
    }

    public void onCreated() {
        init();
    }

    public void onFrameStart() {
        init();
    }

    public void draw() {
        if (texture <= 0) {
            return;
        }
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GlUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, texture, posMatrix, texMatrix, vertices, texCoords);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void onDraw() {
        draw();
    }

    public void onFrameEnd() {
        draw();
    }
}
