/*
 * Outlines the detected hand's rectangle in red on the source frame buffer. onEvent stores each
 * event and copies the hand box into rect, or zeroes it; glProcess maps rect into clip space and
 * draws it as a line loop with a program that glInit loads from assets. The event field links the
 * two calls, and glProcess draws only when that event carries a hand.
 */
package com.uc.falcon.graphics.filter;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.uc.air.bridge.AirResult;
import com.uc.falcon.common.Tuning;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class AreaFilter extends AFilter {
    private int programId;
    private int glVertex;
    private int glColor;
    private int glMatrix;
    private Matrix4 mat = new Matrix4();
    /**
     * 32 bytes hold 8 floats, the x and y of four corners; glVertexAttribPointer reads client-side
     * vertex data from direct native-order buffers like this one.
     */
    private FloatBuffer cubeBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * 64 bytes hold 16 floats, one RGBA color per corner.
     */
    private FloatBuffer cubeColor = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private RectF rect = new RectF();

    public AreaFilter(EngineContext context) {
        super(context);
        cubeColor.put(new float[]{
                1.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 0, 0, 1.0f,
                1.0f, 0, 0, 1.0f,
                1.0f, 0, 0, 1.0f,
        });
        // Rewinds so that the attribute pointer reads from the first float.
        cubeColor.position(0);
    }

    @Override
    public int glInit() {
        programId = GlUtils.createProgramFromAssets("assets://glsl/facedirect.vert", "assets://glsl/facedirect.frag");
        glVertex = GLES20.glGetAttribLocation(programId, "aVertexCo");
        glColor = GLES20.glGetAttribLocation(programId, "aColorCo");
        glMatrix = GLES20.glGetUniformLocation(programId, "uProjectionMat");
        return 0;
    }

    private FalconEvent event;

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
        if (event != null && event.detectResult != null
                && event.detectResult.air != null && event.detectResult.air.hand != null) {
            AirResult.Hand hand = event.detectResult.air.hand;
            rect.set(hand.left, hand.top, hand.right, hand.bottom);
            // As a side effect, the hand action is written to the shared Tuning.handAction.
            Tuning.handAction = hand.action;
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    private void calculateCube(int width, int height) {
        // Resets mat to identity, which glProcess then uploads as the projection.
        mat.idt();
        // Each edge value c becomes c * 2 - 1, mapping 0..1 onto -1..1: a left of 0.25 gives -0.5
        // and a right of 0.75 gives 0.5. The corners go top-left, top-right, bottom-right,
        // bottom-left, so the loop follows the perimeter.
        cubeBuffer.put(0, rect.left * 2 - 1.f);
        cubeBuffer.put(1, rect.top * 2 - 1.f);

        cubeBuffer.put(2, rect.right * 2 - 1.f);
        cubeBuffer.put(3, rect.top * 2 - 1.f);

        cubeBuffer.put(4, rect.right * 2 - 1.0f);
        cubeBuffer.put(5, rect.bottom * 2 - 1.0f);

        cubeBuffer.put(6, rect.left * 2 - 1.0f);
        cubeBuffer.put(7, rect.bottom * 2 - 1.0f);
    }

    @Override
    public void glProcess(FBO source, int width, int height, int textureId) {
        if (event == null || event.detectResult == null
                || event.detectResult.air == null || event.detectResult.air.hand == null) {
            return;
        }

        calculateCube(width, height);
        GLES20.glUseProgram(programId);
        GLES20.glLineWidth(4.f);
        source.bind();
        GLES20.glUniformMatrix4fv(glMatrix, 1, false, mat.val, 0);
        mat.tra();
        GLES20.glEnableVertexAttribArray(glVertex);
        GLES20.glEnableVertexAttribArray(glColor);
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glVertex, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        cubeColor.position(0);
        GLES20.glVertexAttribPointer(glColor, 4, GLES20.GL_FLOAT, false, 0, cubeColor);
        // A line loop of four vertices draws four edges, closing back to the first corner, at the
        // 4-pixel width set above.
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        GLES20.glDisableVertexAttribArray(glVertex);
        source.unBind();
    }


    @Override
    public void dispose() {

    }
}
