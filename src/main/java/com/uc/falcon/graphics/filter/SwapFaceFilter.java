/*
 * Swaps the first two detected faces by drawing each face's mesh at one face's points while
 * sampling the frame at the other's. Constructors fill the texture-coordinate and triangle-index
 * buffers, glInit compiles the program and sets its sampler, and onEvent stores the latest event.
 * glProcess draws only when that event reports more than one face, making two passes into the
 * target fbo.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.program.FaceSwapProgram;
import com.uc.falcon.graphics.program.GlProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

public class SwapFaceFilter extends AFilter {

    private GlProgram program;
    private FloatBuffer posBuffer;
    private FloatBuffer texBuffer;

    private ShortBuffer indexBuffer;
    private int glVertexPosition;
    private int glVertexTexture;

    private FalconEvent event;

    public SwapFaceFilter(EngineContext context, String prog, float[] coor, short[] indexs) {
        super(context);
        // Room for 226 floats (113 x,y points); a face point array longer than that overflows the
        // buffer.
        posBuffer = ByteBuffer.allocateDirect(4 * 226).order(ByteOrder.nativeOrder()).asFloatBuffer();
        posBuffer.position(0);
        if (coor != null)
            fillTexBuffer(coor);
        else
            fillTexBuffer(FaceData.maskcoor);
        // Index arrays of three or fewer entries fall back to the default mesh.
        if (indexs == null || indexs.length <= 3)
            fillIndexBuffer(FaceData.indexs);
        else
            fillIndexBuffer(indexs);
    }

    public SwapFaceFilter(EngineContext context) {
        super(context);
        posBuffer = ByteBuffer.allocateDirect(4 * 226).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuffer = ByteBuffer.allocateDirect(4 * 226).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Default mesh indices, two bytes each.
        indexBuffer = ByteBuffer.allocateDirect(FaceData.indexs.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.position(0);
        indexBuffer.put(FaceData.indexs);
    }

    private void fillIndexBuffer(short[] indexs) {
        indexBuffer = ByteBuffer.allocateDirect(indexs.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.position(0);
        indexBuffer.put(indexs);
    }

    private void fillTexBuffer(float[] coor286) {
        // Sized to the given coordinates, which also caps how many points of the other face fit
        // when glProcess overwrites it.
        texBuffer = ByteBuffer.allocateDirect(coor286.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuffer.position(0);
        texBuffer.put(coor286);
    }

    @Override
    public int glInit() {
        program = new FaceSwapProgram();
        program.compile();
        glVertexPosition = program.getAttribLocation("aVertexCo");
        glVertexTexture = program.getAttribLocation("aTextureCo");
        program.use();
        program.setUniform1i("uTexture", 0);

        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
    }

    @Override
    public void dispose() {
        if (program != null) {
            program.dispose();
            program = null;
        }
    }

    @Override
    public void glProcess(FBO fbo, int width, int height, int inputTextureId) {
        // Only faces 0 and 1 are swapped, even when more are detected.
        if (program != null && event != null && event.detectResult != null && event.detectResult.faceCount > 1) {
            program.use();
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, inputTextureId);
            program.setUniform1i("uTexture", 0);
            for (int i = 0; i < 2; i++) {
                fbo.bind();
                program.enableVertexAttribArray(glVertexPosition);
                program.enableVertexAttribArray(glVertexTexture);

                posBuffer.position(0);
                // Positions come from face i and texture coordinates from face i^1, so face 0
                // shows face 1's pixels and the reverse.
                posBuffer.put(event.detectResult.faces[i].points);
                posBuffer.position(0);
                program.setVertexAttribute(glVertexPosition, 2, GLES20.GL_FLOAT,
                        false, 0, posBuffer);

                texBuffer.position(0);
                texBuffer.put(event.detectResult.faces[i ^ 1].points);
                texBuffer.position(0);
                program.setVertexAttribute(glVertexTexture, 2, GLES20.GL_FLOAT,
                        false, 0, texBuffer);

                indexBuffer.position(0);
                GLES20.glEnable(GLES20.GL_BLEND);
                // ONE and ONE_MINUS_SRC_ALPHA blend the shader output as premultiplied alpha over
                // the fbo contents.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Triangles wound clockwise are culled, so the winding in the index buffer decides
                // what is drawn.
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(GLES20.GL_BACK);
                GLES20.glFrontFace(GLES20.GL_CCW);
                // Draws every index in the buffer; GL ignores leftover indices that do not make a
                // whole triangle.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_BLEND);
                program.disableVertexAttribArray(glVertexPosition);
                program.disableVertexAttribArray(glVertexTexture);
                fbo.unBind();
            }
        }
    }


}
