/*
 * Draws a wireframe cube into the FBO, posed by the first detected face. onEvent keeps the latest
 * event. glProcess builds a projection-view-model matrix from that face's translation and Euler
 * angles, then draws the cube's 12 edges as lines with per-vertex colors. glInit must run first to
 * compile the shader program and fetch its attribute and uniform locations.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;
import android.util.Log;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.math.Vector3;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 用3D显示人脸方向的Filter
 */
public class DirectionFilter extends AFilter{
    private int programId ;
    private int inputWidth;
    private int inputHeight;
    private int viewWidth;
    private int viewHeight;
    private FalconEvent event;
    private int glVertex;
    private int glColor;
    private int glMatrix;
    private Matrix4 mat = new Matrix4();
    /**
     * Eight corners of a 4-unit cube centred on the origin, three floats each.
     */
    private float[] cube={
            2f, 2f, 2f,
            2f, 2f,-2f,
            2f,-2f,-2f,
            2f,-2f, 2f,
            -2f, 2f, 2f,
            -2f, 2f,-2f,
            -2f,-2f,-2f,
            -2f,-2f, 2f
    };

    /**
     * Per-vertex RGB, where each channel is 1 wherever the matching coordinate is +2. Corner 0 at
     * (2,2,2) is white and corner 6 at (-2,-2,-2) is black.
     */
    private float[] color={
            1f, 1f, 1f,
            1f, 1f, 0f,
            1f, 0f, 0f,
            1f, 0f, 1f,
            0f, 1f, 1f,
            0f, 1f, 0f,
            0f, 0f, 0f,
            0f, 0f, 1f,
    };

    private ShortBuffer indexBuffer;
    private FloatBuffer cubeBuffer;
    private FloatBuffer cubeColor;
    private int indexSize;

    private static final int minLength = 270;

    public DirectionFilter(EngineContext mContext) {
        super(mContext);
        // Twelve index pairs: the four edges of the x = 2 face, the four edges joining it to the x
        // = -2 face, then the four edges of the x = -2 face.
        short cubeIndex[] = new short[]{
                0, 1,1,2,2,3,3,0,
                1,5,2,6,0,4,3,7,
                4,5,5,6,6,7,7,4,
        };

        indexSize = cubeIndex.length;
        // Direct buffers in native byte order, as GLES20 client-side pointers require. Each one is
        // rewound so GL reads from the start.
        cubeBuffer = ByteBuffer.allocateDirect(cube.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        cubeBuffer.put(cube);
        cubeBuffer.position(0);

        indexBuffer =  ByteBuffer.allocateDirect(cubeIndex.length*2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.position(0);
        indexBuffer.put(cubeIndex);

        cubeColor = ByteBuffer.allocateDirect(color.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        cubeColor.put(color);
        cubeColor.position(0);
    }

    @Override
    public int glInit() {
        programId = GlUtils.createProgramFromAssets("assets://glsl/facedirect.vert","assets://glsl/facedirect.frag");
        glVertex = GLES20.glGetAttribLocation(programId, "aVertexCo");
        glColor = GLES20.glGetAttribLocation(programId, "aColorCo");
        glMatrix = GLES20.glGetUniformLocation(programId, "uProjectionMat");
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
    }


    /**
     * Recomputed only when the input size changes, with the shorter side set to minLength. A
     * 720x1280 input gives viewWidth 270 and viewHeight 270*1280/720 = 480, using integer
     * division.
     */
    private void calculateSize(int inputWidth, int inputHeight) {
        if (this.inputWidth != inputWidth || this.inputHeight != inputHeight){
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            if (inputHeight>inputWidth){
                viewWidth = minLength;
                viewHeight = viewWidth*inputHeight / inputWidth;
            }else{
                viewHeight = minLength;
                viewWidth = viewHeight * inputWidth / inputHeight;
            }
        }
    }

    private void calculateCube(int inputWidth, int inputHeight,FaceInfo faceInfo) {
        calculateSize(inputWidth,inputHeight);
        // 2·atan(0.5) in degrees, about 53.13: the angle under which a height of 1 is seen from a
        // distance of 1.
        float angle = (float) (180 * Math.atan(0.5f) / Math.PI * 2);

        Matrix4 projection = new Matrix4(); // 投影矩阵
        projection.setToProjection(1.0f,500f,angle, (float) inputWidth/inputHeight);

        Matrix4 lookAt = new Matrix4();
        // Camera at the origin, looking down -z with y up.
        lookAt.setToLookAt(new Vector3(0,0,0),new Vector3(0f, 0f, -15f),new Vector3(0f, 1f, 0f));

        mat.idt();
        // The face's z is negated, so a positive distance places the cube in front of the camera
        // along -z.
        mat.translate(faceInfo.tx,faceInfo.ty,-faceInfo.tz);
        // The Euler angles are built from -r, π + q and s. The scale that follows flips the cube's
        // y axis.
        mat.rotate(new Quaternion().setEulerAnglesRad(-faceInfo.r,(float)(Math.PI+faceInfo.q),faceInfo.s));
        mat.scale(1,-1,1);

        // Multiplying on the left gives projection × lookAt × model: vertices are posed first,
        // then viewed, then projected.
        mat.mulLeft(lookAt);
        mat.mulLeft(projection);
    }

    @Override
    public void glProcess(FBO fbo, int inputWidth, int inputHeight, int textureId) {
        // Only the first face is used. With no event or no face, the FBO is left untouched.
        if (event !=null && event.detectResult !=null && event.detectResult.faceCount>0){
            calculateCube(inputWidth, inputHeight,event.detectResult.faces[0]);
        }else{
            return;
        }

        GLES20.glUseProgram(programId);
        GLES20.glLineWidth(4);
        fbo.bind();

        // Uploaded untransposed before tra(), which transposes mat in place.
        GLES20.glUniformMatrix4fv(glMatrix,1,false,mat.val,0);

        mat.tra();
        for (int i= 0;i< 8;i++){
            float[] xyz = new float[3];
            xyz[0] = cube[3*i];
            xyz[1] = cube[3*i+1];
            xyz[2] = cube[3*i+2];
            Matrix4.mulVec(mat.val,xyz);
            Log.e("jdoe","a");
        }


        GLES20.glEnableVertexAttribArray(glVertex);
        GLES20.glEnableVertexAttribArray(glColor);
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glVertex,3,GLES20.GL_FLOAT,false,0,cubeBuffer);
        cubeColor.position(0);
        GLES20.glVertexAttribPointer(glColor,3,GLES20.GL_FLOAT,false,0,cubeColor);
        indexBuffer.position(0);
        // The 24 indices, drawn as GL_LINES, give the 12 edges.
        GLES20.glDrawElements(GLES20.GL_LINES,indexSize,GLES20.GL_UNSIGNED_SHORT,indexBuffer);


        GLES20.glDisableVertexAttribArray(glVertex);
        fbo.unBind();
    }

    @Override
    public void dispose() {

    }
}
