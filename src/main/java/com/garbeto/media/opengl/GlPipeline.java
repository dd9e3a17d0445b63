package com.garbeto.media.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a 2D texture, a watermark bitmap and an optional FrameDrawListener into an offscreen
 * framebuffer of the output size and reads the pixels back, for encoders fed with byte buffers.
 * Read pixels are RGBA with the first row at the top of the picture. Every call except the
 * setters needs the GL context current.
 */
public class GlPipeline {
    private int program = -1;
    private int inputTexture = -1;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private int[] viewport;
    private boolean flipVertical;
    private boolean flipHorizontal;
    private boolean readbackEnabled = true;
    private boolean hasFrame;
    private FrameDrawListener overlay;
    private Bitmap watermark;
    private int watermarkTexture = -1;

    private int framebuffer = -1;
    private int outputTexture = -1;
    private ByteBuffer pixelBuffer;

    private final FloatBuffer vertices = GlUtils.toFloatBuffer(GlUtils.QUAD_VERTICES);
    private final FloatBuffer texCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    private final float[] posMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] texMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] bitmapTexMatrix = MatrixUtils.getOriginalMatrix();

    public GlPipeline(int texture) {
        this(texture, null);
    }

    public GlPipeline(Bitmap watermark) {
        this(-1, watermark);
    }

    public GlPipeline(int texture, Bitmap watermark) {
        this.inputTexture = texture;
        this.watermark = watermark;
        // Bitmap rows are uploaded top first, so t is flipped to draw them upright.
        Matrix.translateM(bitmapTexMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(bitmapTexMatrix, 0, 1f, -1f, 1f);
    }

    public void setInputTexture(int texture) {
        this.inputTexture = texture;
    }

    public void setTextureId(int texture) {
        setInputTexture(texture);
    }

    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }

    public void setSize(int width, int height) {
        setInputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport = new int[]{x, y, width, height};
    }

    public void setFlipVertical(boolean flip) {
        this.flipVertical = flip;
    }

    public void setFlip(boolean flip) {
        setFlipVertical(flip);
    }

    public void setFlipHorizontal(boolean flip) {
        this.flipHorizontal = flip;
    }

    public void setMirror(boolean mirror) {
        setFlipHorizontal(mirror);
    }

    /**
     * Drawn over each frame inside the framebuffer, before the read back.
     */
    public void setOverlay(FrameDrawListener listener) {
        this.overlay = listener;
    }

    public void setDrawListener(FrameDrawListener listener) {
        setOverlay(listener);
    }

    public void setFrameDrawListener(FrameDrawListener listener) {
        setOverlay(listener);
    }

    public void setReadbackEnabled(boolean enabled) {
        this.readbackEnabled = enabled;
    }

    public void init() {
        if (program > 0) {
            return;
        }
        program = GlUtils.createProgram(GlUtils.VERTEX_SHADER, GlUtils.FRAGMENT_SHADER_2D);
        if (outputWidth <= 0 || outputHeight <= 0) {
            outputWidth = inputWidth;
            outputHeight = inputHeight;
        }
        outputTexture = GlUtils.createTexture(outputWidth, outputHeight);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        pixelBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4).order(ByteOrder.nativeOrder());
        watermarkTexture = GlUtils.createTexture(watermark);
        if (overlay != null) {
            overlay.setSize(outputWidth, outputHeight);
            overlay.init();
        }
    }

    public void beginPass() {
        init();
    }

    public void draw() {
        if (program <= 0) {
            init();
        }
        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (viewport != null) {
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        Matrix.setIdentityM(posMatrix, 0);
        // glReadPixels returns the bottom row first, so the picture is drawn upside down to read
        // back top first.
        Matrix.scaleM(posMatrix, 0, flipHorizontal ? -1f : 1f, flipVertical ? 1f : -1f, 1f);
        GlUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, inputTexture, posMatrix, texMatrix, vertices, texCoords);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        if (watermarkTexture > 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            Matrix.setIdentityM(posMatrix, 0);
            Matrix.scaleM(posMatrix, 0, 1f, -1f, 1f);
            GlUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, watermarkTexture, posMatrix, bitmapTexMatrix, vertices, texCoords);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        if (overlay != null) {
            overlay.draw();
        }
        hasFrame = false;
        if (readbackEnabled) {
            pixelBuffer.clear();
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            pixelBuffer.rewind();
            hasFrame = true;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
    }

    public void drawFrame() {
        draw();
    }

    public void renderFrame() {
        draw();
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    public boolean hasOutput() {
        return hasFrame();
    }

    public boolean isReadable() {
        return hasFrame();
    }

    /**
     * The pixels of the last draw, outputWidth x outputHeight x 4 bytes.
     */
    public ByteBuffer readFrame() {
        pixelBuffer.rewind();
        return pixelBuffer;
    }

    public ByteBuffer getOutputBuffer() {
        return readFrame();
    }

    public ByteBuffer getPixelBuffer() {
        return readFrame();
    }

    public int getWidth() {
        return outputWidth;
    }

    public int getHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void release() {
        if (framebuffer > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        }
        GlUtils.deleteTexture(outputTexture);
        GlUtils.deleteTexture(watermarkTexture);
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        framebuffer = -1;
        outputTexture = -1;
        watermarkTexture = -1;
        program = -1;
    }
}
