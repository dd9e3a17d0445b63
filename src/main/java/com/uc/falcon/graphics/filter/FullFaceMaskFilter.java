/*
 * Maps a mask image over every detected face by drawing an indexed triangle mesh whose vertices
 * are the face's key points. The texture coordinates and triangle indices are fixed at
 * construction, taken from the caller or from the FaceData defaults. The vertex positions are
 * rewritten from each face's points on every frame. glInit compiles the texture program and loads
 * the mask through the engine's texture manager, onEvent keeps the latest detection, and glProcess
 * blends one mesh per face into the target framebuffer. After dispose, glProcess draws nothing
 * because program is set to null.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.program.TextureProgram;
import com.uc.falcon.graphics.texture.ITexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * @description : 面具
 **/

public class FullFaceMaskFilter extends AFilter {
    // 解析得到的人脸信息
    private FalconEvent event;

    // 着色器程序
    private GlProgram program;
    // 顶点坐标属性
    private int glVertexPosition;
    // 纹理坐标属性
    private int glVertexTexture;
    private FloatBuffer posBuffer;
    private FloatBuffer texBuffer;
    private ShortBuffer indexBuffer;
    private String maskTexturePath = null;
    private ITexture maskTexture;

    public FullFaceMaskFilter(EngineContext framework, String maskTex, float[] texCo, short[] indexCo) {
        super(framework);
        // 静态纹理路径
        this.maskTexturePath = maskTex;

        // Room for 113 points of two floats each; a face's points array must not exceed 226
        // floats.
        this.posBuffer = ByteBuffer.allocateDirect(113 * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.posBuffer).position(0);

        // A null texCo falls back to FaceData.maskcoor.
        if (texCo != null) {
            this.fillTexBuffer(texCo);
        } else {
            this.fillTexBuffer(FaceData.maskcoor);
        }

        // An index array of three or fewer entries, at most one triangle, counts as absent, and
        // FaceData.indexs is used instead.
        if (indexCo != null && indexCo.length > 3) {
            this.fillIndexBuffer(indexCo);
        } else {
            this.fillIndexBuffer(FaceData.indexs);
        }
    }

    public FullFaceMaskFilter(EngineContext framework, String maskTex) {
        this(framework, maskTex, null, null);
    }

    /**
     * put leaves the position at the end of the data; glProcess rewinds the buffer before drawing,
     * and the draw count comes from capacity, which equals data.length.
     */
    private void fillIndexBuffer(short[] data) {
        this.indexBuffer = ByteBuffer.allocateDirect(data.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        ((Buffer) this.indexBuffer).position(0);
        this.indexBuffer.put(data);
    }

    /**
     * Coordinate pair k is used with key point k, since both attributes are read per vertex.
     */
    private void fillTexBuffer(float[] data) {
        this.texBuffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.texBuffer).position(0);
        this.texBuffer.put(data);
    }

    @Override
    public int glInit() {
        this.program = new TextureProgram();
        this.program.compile();
        this.glVertexPosition = this.program.getAttribLocation("aVertexCo");
        this.glVertexTexture = this.program.getAttribLocation("aTextureCo");
        this.program.use();

        this.program.setUniform1i("uTexture", 0);
        this.maskTexture = context.getTextureManager().addTexture(this.maskTexturePath);
        // The result of load becomes glInit's return value.
        return this.maskTexture.load();
    }

    @Override
    public void dispose() {
        if (this.maskTexture != null) {
            context.getTextureManager().removeTexture(this.maskTexture);
        }
        if (this.program != null) {
            this.program.dispose();
            this.program = null;
        }
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
    }

    @Override
    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId) {
        if (this.program != null
                && this.maskTexture != null
                && this.event != null
                && this.event.detectResult != null
                && this.event.detectResult.faceCount > 0) {
            this.program.use();
            this.maskTexture.bind(0);
            this.program.setUniform1i("uTexture", 0);
            // Each face repeats the full bind, upload, draw and unbind, reusing the single
            // posBuffer.
            for (int i = 0; i < this.event.detectResult.faceCount; i++) {
                farmebuffer.bind();
                this.program.enableVertexAttribArray(glVertexPosition);
                this.program.enableVertexAttribArray(glVertexTexture);
                ((Buffer) this.posBuffer).position(0);
                this.posBuffer.put(this.event.detectResult.faces[i].points);
                ((Buffer) this.posBuffer).position(0);
                this.program.setVertexAttribute(this.glVertexPosition, 2, GLES20.GL_FLOAT, false, 0, this.posBuffer);
                ((Buffer) this.texBuffer).position(0);
                this.program.setVertexAttribute(this.glVertexTexture, 2, GLES20.GL_FLOAT, false, 0, this.texBuffer);
                ((Buffer) indexBuffer).position(0);
                GLES20.glEnable(GLES20.GL_BLEND);
                // GL_ONE with GL_ONE_MINUS_SRC_ALPHA composites as premultiplied alpha: a texel
                // with alpha 0.25 keeps 75% of the pixel below and adds its own color unscaled.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                // With CCW as the front face, triangles whose projected winding is clockwise are
                // dropped, so the index order decides which side is visible.
                GLES20.glCullFace(GLES20.GL_BACK);
                GLES20.glFrontFace(GLES20.GL_CCW);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
                // Culling and blending are switched off again so later filters start without them.
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_BLEND);
                this.program.disableVertexAttribArray(glVertexPosition);
                this.program.disableVertexAttribArray(glVertexTexture);
                farmebuffer.unBind();
            }
        }
    }
}
