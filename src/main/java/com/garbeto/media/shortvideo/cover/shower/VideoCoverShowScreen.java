/*
 * Shows decoded video frames through an optional lookup-table color filter and, on request,
 * captures one frame to an offscreen framebuffer. Each drawFrame updates the OES renderer and
 * draws its texture through the program into frameA. It then either draws frameA to the current
 * target or, after requestFrame, draws frameA center-cropped and flipped into outputBuffer for the
 * listener while the screen gets the older frame kept in frameB. The idle and pending flags order
 * that copy. Every method issues GL calls, so the GL context must be current on the calling
 * thread.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.garbeto.media.opengl.GlUtils;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.OesTextureRenderer;
import com.garbeto.media.opengl.render.FrameDrawer;
import com.garbeto.media.video.DoubleFramebuffer;

import java.nio.FloatBuffer;

public class VideoCoverShowScreen {
    // 渲染器；
    private OesTextureRenderer renderer;

    // 最终输出 recycler framebuffer
    private DoubleFramebuffer outputBuffer;
    /**
     * frameA receives each filtered frame; frameB holds a copy of the frame before a capture,
     * shown while the capture is made.
     */
    private DoubleFramebuffer frameA, frameB;

    // 顶点buffer、纹理buffer、matrix值
    private final FloatBuffer vertexBuffer = MatrixUtils.createVertexBuffer();
    private final FloatBuffer texCoordBuffer = MatrixUtils.createTexCoordBuffer();
    private final float[] posMatrix = MatrixUtils.createIdentityMatrix();
    /**
     * Center-crop and vertical flip for the capture, built only when outputBuffer is allocated.
     */
    float[] texMatrix = MatrixUtils.createIdentityMatrix();

    /**
     * The program and its attribute and uniform locations stay -1 until initGl sets them.
     */
    private int program = -1;
    private int positionLoc = -1;
    private int texCoordLoc = -1;
    private int textureLoc = -1;
    private int lookupTextureLoc = -1;
    private int posMtxLoc = -1;
    private int texMtxLoc = -1;
    private int lookupFlagLoc = -1;

    // 输入、输出纹理的宽高
    private int width = -1, height = -1, outWidth = -1, outHeight = -1;
    private int inputTexture = -1;
    private int lookupTexture = -1;

    // 工作状态
    private boolean idle = true;
    private boolean pending;

    FrameDrawer filterRunner;
    VideoFrameListener frameListener;

    VideoCoverShowScreen() {
        initGl();
    }

    /**
     * Size of the input frames; drawFrame draws nothing until it and the input texture are set.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The next drawFrame renders one outWidth by outHeight capture and calls the callback once.
     */
    public void requestFrame(int width, int height, VideoFrameListener
            callback) {
        outHeight = height;
        outWidth = width;
        idle = false;
        frameListener = callback;
    }

    void setInputTexture(int textureId) {
        inputTexture = textureId;
    }

    /**
     * Replaces the lookup texture: the old one is deleted, and the bitmap is uploaded with linear
     * filtering and edge clamping. The bitmap is then recycled, so the caller must not use it
     * again. A null bitmap turns the lookup off.
     */
    void loadBitmapTexture(Bitmap bitmap) {
        if(lookupTexture != -1) {
            GlUtils.deleteTexture(lookupTexture);
        }
        if (bitmap != null) {
            int[] tv = new int[1];
            GLES20.glGenTextures(1, tv, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tv[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20
                    .GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20
                    .GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20
                    .GL_TEXTURE_WRAP_S, GLES20
                    .GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20
                    .GL_TEXTURE_WRAP_T, GLES20
                    .GL_CLAMP_TO_EDGE);

            lookupTexture = tv[0];
            bitmap.recycle();
        } else {
            lookupTexture = -1;
        }
    }

    void drawFrame(float[] transformMatrix) {
        if (width == -1 || height == -1 || inputTexture == -1) {
            Log.e("RenderScreen", "Not draw");
            return;
        }

        // 确定是否需要更新framebuffer的大小
        if (renderer != null && (renderer.getWidth() != width || renderer.getHeight() != height)) {
            renderer.release();
            renderer = null;
            frameA.release();
            frameA = null;
            frameB.release();
            frameB = null;
            if (outputBuffer != null) {
                outputBuffer.release();
                outputBuffer = null;
            }
        }

        // The renderer and both framebuffers are made together, so frameA and frameB exist
        // whenever renderer does.
        if (renderer == null) {
            renderer = new OesTextureRenderer();
            renderer.setInputTexture(inputTexture);
            renderer.setSize(width, height);
            renderer.init();

            frameA = new DoubleFramebuffer(width, height, false);
            frameB = new DoubleFramebuffer(width, height, false);
        }

        // 获取最新的图像数据
        renderer.render(transformMatrix);

        // 复用 framebuffer
        if (idle) {
            pending = true;
        } else if (pending) {
            pending = false;
            filterRunner.drawToFramebuffer(false, frameB, frameA.getTextureId());
        }

        // render OES -> framebufferA
        frameA.bindWriteTarget();
        // The viewport is the input size; the program is bound here and unbound at the end of
        // drawQuad.
        clearAndUseProgram();
        drawQuad(transformMatrix);
        GlUtils.checkGlError("draw");
        frameA.unbind();

        if (idle) {
            // 给ui界面绘制一个新的数据；
            filterRunner.draw(width, height, frameA.getTextureId());
            GlUtils.checkGlError("matrixFilter.glProcess");
        } else {
            // 给视频数据绘制，输出新的数据；
            if (frameListener != null) {
                // Recycler framebuffer
                if (outputBuffer != null && (outputBuffer.getWidth() != outWidth || outputBuffer.getHeight() !=
                        outHeight)) {
                    outputBuffer.release();
                    outputBuffer = null;
                }

                if (outputBuffer == null) {
                    outputBuffer = new DoubleFramebuffer(outWidth, outHeight, false);
                    MatrixUtils.applyScaleType(texMatrix,
                            MatrixUtils.TYPE_CENTER_CROP, width, height,
                            outWidth, outHeight);
                    Matrix.scaleM(texMatrix, 0, 1.0f, -1.0f, 1.0f);
                }

                filterRunner.drawToFramebufferTransformed(
                        false,
                        outputBuffer,
                        frameA.getTextureId(),
                        texMatrix);
                frameListener.onFrameAvailable(outputBuffer);
                // Clearing the listener makes each request give one callback; the framebuffer is
                // reused by later captures.
                frameListener = null;
            }

            // 显示缓存的帧
            filterRunner.draw(width, height,
                    frameB.getTextureId());
            // Back to idle, so the next draw sets pending again.
            idle = true;
        }
    }

    /**
     * Positions are three floats (12-byte stride) and texture coordinates two floats (8-byte
     * stride); posMatrix flips Y and transformMatrix maps texture coordinates. The renderer's
     * texture goes on unit 0. When loaded, the lookup texture goes on unit 1 with lookupFlag 1;
     * otherwise lookupFlag is 0 and the input is sampled directly.
     */
    private void drawQuad(float[] transformMatrix) {
        GlUtils.checkGlError("onDrawFrame start");

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false,
                12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false,
                8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        // A location of -1 means the uniform is not in the program, so it is not set.
        if (posMtxLoc >= 0) {
            GLES20.glUniformMatrix4fv(posMtxLoc, 1, false, posMatrix, 0);
        }
        if (texMtxLoc >= 0) {
            GLES20.glUniformMatrix4fv(texMtxLoc, 1, false, transformMatrix, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.getTextureId());
        GLES20.glUniform1i(textureLoc, 0);

        if (lookupTextureLoc >= 0) {
            if(lookupTexture != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
                GLES20.glUniform1i(lookupTextureLoc, 1);
                GLES20.glUniform1i(lookupFlagLoc, 1);
            } else {
                GLES20.glUniform1i(lookupFlagLoc, 0);
            }
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        GlUtils.checkGlError("onDrawFrame end");
    }

    /**
     * With lookupFlag 1, the fragment shader scales blue to 0..15 and picks the floor and ceiling
     * tiles in a 4x4 grid of the lookup texture. Red and green place the sample inside each tile,
     * and the two samples are mixed by the blue fraction. For blue 0.5, 7.5 gives tile 7 (row 1,
     * column 3) and tile 8 (row 2, column 0), mixed half and half.
     */
    private void initGl() {
        GlUtils.checkGlError("initGL_S");

        program = GlUtils.createProgram(
                "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying   vec2 textureCoordinate;\nuniform   mat4 uPosMtx;\nuniform   mat4 uTexMtx;\nvoid main() {\n  gl_Position = uPosMtx * position;\n  textureCoordinate   = (uTexMtx * inputTextureCoordinate).xy;\n}\n",
                " precision mediump float;\n uniform sampler2D inputImageTexture;\n uniform sampler2D inputImageTexture2; // lookup texture\n varying highp vec2 textureCoordinate;\n uniform int lookupFlag;\n void main() {\n     if(lookupFlag == 1) {\n          lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n          mediump float blueColor = textureColor.b * 15.0;\n          mediump vec2 quad1;\n          quad1.y = floor(floor(blueColor) / 4.0);\n          quad1.x = floor(blueColor) - (quad1.y * 4.0);\n          mediump vec2 quad2;\n          quad2.y = floor(ceil(blueColor) / 4.0);\n          quad2.x = ceil(blueColor) - (quad2.y * 4.0);\n          highp vec2 texPos1;\n          texPos1.x = (quad1.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\n          texPos1.y = (quad1.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n          highp vec2 texPos2;\n          texPos2.x = (quad2.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\n          texPos2.y = (quad2.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n          lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n          lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n          lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n          gl_FragColor = vec4(newColor.rgb, textureColor.w);\n      } else {\n          gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n      }\n }\n");

        positionLoc = GLES20.glGetAttribLocation(program,
                "position");
        texCoordLoc = GLES20.glGetAttribLocation(program,
                "inputTextureCoordinate");
        textureLoc = GLES20.glGetUniformLocation(program,
                "inputImageTexture");
        lookupTextureLoc = GLES20.glGetUniformLocation(program,
                "inputImageTexture2");
        posMtxLoc = GLES20.glGetUniformLocation(program, "uPosMtx");
        texMtxLoc = GLES20.glGetUniformLocation(program, "uTexMtx");
        lookupFlagLoc = GLES20.glGetUniformLocation(program, "lookupFlag");

        // Each pass draws a single full-screen quad, so depth test, culling and blending are off.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);

        // posMatrix is the identity flipped in Y, used for every drawQuad call.
        Matrix.scaleM(posMatrix, 0, 1, -1, 1);

        GlUtils.checkGlError("initGL_E");

        // The drawer used to show frames on screen and to copy them into frameB and outputBuffer.
        filterRunner = FrameDrawer.createForCover();
        filterRunner.init();
    }

    private void clearAndUseProgram() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT
                | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
    }

    /**
     * The framebuffer stays owned by this screen and is reused or released by later draws.
     */
    public interface VideoFrameListener {
        void onFrameAvailable(DoubleFramebuffer framebuffer);
    }
}
