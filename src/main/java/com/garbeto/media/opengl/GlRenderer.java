package com.garbeto.media.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture onto the current EGL surface (a display or an encoder input), optionally
 * through a colour lookup table, with an overlay bitmap blended on top. Without setViewport the
 * input is fitted inside the output size, keeping its aspect. init and every draw need the GL
 * context current.
 */
public class GlRenderer {
    private static final String LOOKUP_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uLookup;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(uTexture, vTexCoord);\n" +
            "  float blue = color.b * 15.0;\n" +
            "  vec2 quad1;\n" +
            "  quad1.y = floor(floor(blue) / 4.0);\n" +
            "  quad1.x = floor(blue) - quad1.y * 4.0;\n" +
            "  vec2 quad2;\n" +
            "  quad2.y = floor(ceil(blue) / 4.0);\n" +
            "  quad2.x = ceil(blue) - quad2.y * 4.0;\n" +
            "  vec2 pos1 = quad1 * 0.25 + 0.5 / 64.0 + (0.25 - 1.0 / 64.0) * color.rg;\n" +
            "  vec2 pos2 = quad2 * 0.25 + 0.5 / 64.0 + (0.25 - 1.0 / 64.0) * color.rg;\n" +
            "  vec4 mixed = mix(texture2D(uLookup, pos1), texture2D(uLookup, pos2), fract(blue));\n" +
            "  gl_FragColor = vec4(mixed.rgb, color.a);\n" +
            "}\n";

    private int program = -1;
    private int lookupProgram = -1;
    private int inputTexture = -1;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private int[] viewport;
    private boolean flip;
    private FloatBuffer vertices = GlUtils.toFloatBuffer(GlUtils.QUAD_VERTICES);
    private FloatBuffer texCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    private final FloatBuffer bitmapTexCoords = GlUtils.toFloatBuffer(GlUtils.QUAD_TEX_COORDS);
    private final float[] posMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] texMatrix = MatrixUtils.getOriginalMatrix();
    private final float[] bitmapTexMatrix = MatrixUtils.getOriginalMatrix();

    private Bitmap lookupBitmap;
    private boolean lookupChanged;
    private int lookupTexture = -1;
    private Bitmap overlayBitmap;
    private boolean overlayChanged;
    private int overlayTexture = -1;

    public GlRenderer() {
        // Bitmaps are uploaded with their first row at t = 0, so they are sampled upside down
        // unless t is flipped.
        Matrix.translateM(bitmapTexMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(bitmapTexMatrix, 0, 1f, -1f, 1f);
    }

    public void setInputTexture(int textureId) {
        this.inputTexture = textureId;
    }

    public void setTextureId(int textureId) {
        setInputTexture(textureId);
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

    public void setRenderSize(int width, int height) {
        setOutputSize(width, height);
    }

    /**
     * A fixed viewport; the input is then stretched over it.
     */
    public void setViewport(int x, int y, int width, int height) {
        viewport = new int[]{x, y, width, height};
    }

    /**
     * Mirrors the picture vertically.
     */
    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    /**
     * Texture coordinates (s, t per vertex, in the quad's vertex order) that select the part of
     * the input to draw, for example a crop.
     */
    public void setTexCoords(FloatBuffer texCoords) {
        this.texCoords = texCoords;
    }

    public synchronized void setLut(Bitmap bitmap) {
        lookupBitmap = bitmap;
        lookupChanged = true;
    }

    public void setFilterBitmap(Bitmap bitmap) {
        setLut(bitmap);
    }

    /**
     * Drawn over every frame, for example a watermark, at the size of the picture.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        overlayChanged = true;
    }

    public void setOverlay(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void init() {
        if (program <= 0) {
            program = GlUtils.createProgram(GlUtils.VERTEX_SHADER, GlUtils.FRAGMENT_SHADER_2D);
        }
        if (lookupProgram <= 0) {
            lookupProgram = GlUtils.createProgram(GlUtils.VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
        }
        uploadBitmaps();
    }

    public void prepare() {
        init();
    }

    public int getWidth() {
        return inputWidth;
    }

    public int getHeight() {
        return inputHeight;
    }

    public void draw() {
        if (program <= 0) {
            init();
        }
        uploadBitmaps();
        int[] area = computeViewport();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(area[0], area[1], area[2], area[3]);
        Matrix.setIdentityM(posMatrix, 0);
        if (flip) {
            Matrix.scaleM(posMatrix, 0, 1f, -1f, 1f);
        }
        if (lookupTexture > 0) {
            GLES20.glUseProgram(lookupProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(lookupProgram, "uLookup"), 1);
            GlUtils.drawQuad(lookupProgram, GLES20.GL_TEXTURE_2D, inputTexture, posMatrix, texMatrix, vertices, texCoords);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else {
            GlUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, inputTexture, posMatrix, texMatrix, vertices, texCoords);
        }
        if (overlayTexture > 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            Matrix.setIdentityM(posMatrix, 0);
            GlUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, overlayTexture, posMatrix, bitmapTexMatrix,
                    vertices, bitmapTexCoords);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private int[] computeViewport() {
        if (viewport != null) {
            return viewport;
        }
        int width = outputWidth > 0 ? outputWidth : inputWidth;
        int height = outputHeight > 0 ? outputHeight : inputHeight;
        if (inputWidth <= 0 || inputHeight <= 0 || width <= 0 || height <= 0) {
            return new int[]{0, 0, Math.max(width, 0), Math.max(height, 0)};
        }
        // Fits the input inside the output and centres it: 1280x720 into 720x1280 gives 720x405
        // at y = 437.
        float scale = Math.min((float) width / inputWidth, (float) height / inputHeight);
        int drawWidth = Math.round(inputWidth * scale);
        int drawHeight = Math.round(inputHeight * scale);
        return new int[]{(width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight};
    }

    private synchronized void uploadBitmaps() {
        if (lookupChanged) {
            lookupChanged = false;
            GlUtils.deleteTexture(lookupTexture);
            lookupTexture = GlUtils.createTexture(lookupBitmap);
        }
        if (overlayChanged) {
            overlayChanged = false;
            GlUtils.deleteTexture(overlayTexture);
            overlayTexture = GlUtils.createTexture(overlayBitmap);
        }
    }

    public void release() {
        GlUtils.deleteTexture(lookupTexture);
        GlUtils.deleteTexture(overlayTexture);
        lookupTexture = -1;
        overlayTexture = -1;
        synchronized (this) {
            lookupChanged |= lookupBitmap != null;
            overlayChanged |= overlayBitmap != null;
        }
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        if (lookupProgram > 0) {
            GLES20.glDeleteProgram(lookupProgram);
        }
        program = -1;
        lookupProgram = -1;
    }
}
