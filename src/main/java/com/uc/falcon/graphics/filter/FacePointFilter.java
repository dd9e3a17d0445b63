/*
 * Draws the key points of the first detected face as GL points into the target framebuffer. The
 * constructor allocates two direct buffers in native byte order, sized for 113 points: one holds
 * two position floats per point and the other one visibility float per point. glInit compiles the
 * asset shaders and looks up the attribute and uniform slots. onEvent keeps the latest detection
 * result. glProcess copies that face's data into the buffers and issues a single draw, so glInit
 * must have run first for the looked-up locations to be valid.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.core.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * @description : 检测到的人脸关键点
 **/

public class FacePointFilter extends AFilter {
    /**
     * This fixed key-point count sizes both buffers and the draw call, so every frame draws
     * exactly 113 points whatever the face supplies.
     */
    private final int POINT_SIZE = 113;
    // 程序id
    private int programId;
    // 顶点着色器变量
    private int glVertex;
    // 关键点可见性
    private int glVisible;
    // 变换矩阵
    private int glMatrix;
    // 解析得到的人脸信息
    private FalconEvent event;

    /**
     * Sent as the projection uniform on every frame; nothing in this class changes it after
     * construction.
     */
    private Matrix4 mat = new Matrix4();
    private FloatBuffer buffer;
    private FloatBuffer visibleBuf;


    public FacePointFilter(EngineContext framework) {
        super(framework);
        this.buffer = ByteBuffer.allocateDirect(POINT_SIZE * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.buffer).position(0);
        this.visibleBuf = ByteBuffer.allocateDirect(POINT_SIZE * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) this.visibleBuf).position(0);
    }

    @Override
    public int glInit() {
        this.programId = GlUtils.createProgramFromAssets("assets://glsl/facepoint.vert", "assets://glsl/facepoint.frag");
        this.glVertex = GLES20.glGetAttribLocation(this.programId, "aVertexCo");
        this.glVisible = GLES20.glGetAttribLocation(this.programId, "aVisible");
        this.glMatrix = GLES20.glGetUniformLocation(this.programId, "uProjectionMat");
        return 0;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
    }

    @Override
    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId) {
        if (this.event != null
                && this.event.detectResult != null
                && this.event.detectResult.faceCount > 0) {
            // Only faces[0] is drawn, even when faceCount is larger.
            FaceInfo info = this.event.detectResult.faces[0];
            farmebuffer.bind();

            // put writes from position 0 because the previous frame rewound the buffer; points
            // must hold at most 226 floats, or put throws BufferOverflowException.
            this.buffer.put(info.points);
            ((Buffer) this.buffer).position(0);
            // pointsInfo supplies one aVisible float per point and must hold at most 113 values.
            this.visibleBuf.put(info.pointsInfo);
            ((Buffer) this.visibleBuf).position(0);
            GLES20.glUseProgram(this.programId);
            GLES20.glUniformMatrix4fv(this.glMatrix, 1, false, this.mat.val, 0);
            GLES20.glEnableVertexAttribArray(this.glVertex);
            GLES20.glEnableVertexAttribArray(this.glVisible);
            GLES20.glVertexAttribPointer(this.glVertex, 2, GLES20.GL_FLOAT, false, 0, this.buffer);
            GLES20.glVertexAttribPointer(this.glVisible, 1, GLES20.GL_FLOAT, false, 0, this.visibleBuf);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, POINT_SIZE);
            GLES20.glDisableVertexAttribArray(this.glVertex);
            GLES20.glDisableVertexAttribArray(this.glVisible);
            farmebuffer.unBind();

        }
    }
}
