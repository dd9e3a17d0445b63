/*
 * Warps detected faces by drawing a grid through a shader program whose uniform arrays describe
 * distortions anchored on face landmarks. onEvent keeps the latest detection result, and glProcess
 * builds the program through glInit the first time it runs. For up to two faces it scales each
 * DistortionParam by eye distance and face roll, then packs the values into flat buffers that are
 * uploaded as uniforms. The grid is then drawn into the FBO while sampling its cached texture.
 * Intensity is either the fixed value from setIntensity or a pulse driven by loopDuration.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.Falcon;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.texture.ITexture;
import com.uc.falcon.parser.effect.DistortionParam;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class FaceDistortionFilter extends DistortionFilterBase {
    final int MAX_FACE_COUNT=2;
    final int MAX_POINT_COUNT=20;
    /**
     * Each face owns MAX_POINT_COUNT slots of four floats here (center x, center y, radius x,
     * radius y, as fractions of the frame), and face i starts at index 4*i*MAX_POINT_COUNT.
     */
    FloatBuffer buffer_centers_radius=FloatBuffer.allocate(MAX_FACE_COUNT*MAX_POINT_COUNT*4);
    /**
     * Same slot layout as the centers buffer, holding strength, angle in radians, min and max.
     */
    FloatBuffer buffer_scales_angles_mins_maxs=FloatBuffer.allocate(MAX_FACE_COUNT*MAX_POINT_COUNT*4);
    /**
     * Two floats per slot: the distortion type and the current intensity.
     */
    FloatBuffer buffer_types_intensities =FloatBuffer.allocate(MAX_FACE_COUNT*MAX_POINT_COUNT*2);
    /**
     * One entry per face; glProcess sets the slots of absent faces to zero on every frame.
     */
    IntBuffer buffer_counts=IntBuffer.allocate(MAX_FACE_COUNT);
    FloatBuffer buffer_face_rolls=FloatBuffer.allocate(MAX_FACE_COUNT);
    private DetectResult result;
    private Matrix4 mat=new Matrix4();
    private ITexture texture;
    /**
     * Set on the first frame that is drawn and used as the start of the intensity loop.
     */
    long startLoopTimeMs=0;
    float intensity=1.0f;
    int programId;
    int a_position;
    int u_centers_radius;
    int u_scales_angles_mins_maxs;
    int u_types_intensities;
    int u_faceRoll;
    int u_aspectRatio;
    int u_counts;
    int inputImageTexture;
    ArrayList<DistortionParam> faceDistortionParams;
    float loopDuration;
    final int FACE_LANDMARK_COUNT=106;
    /**
     * Landmark indices: a landmark's x and y sit at points[2*idx] and points[2*idx+1].
     */
    final int LEFT_EYE=104;
    final int RIGHT_EYE=105;
    /**
     * A zoom scale of 5 gives a shader strength of 5*0.04 = 0.2.
     */
    final float zoom_scale_unit=0.04f;

    final int DISTORTION_TYPE_ZOOM=1;
    final int DISTORTION_TYPE_MOVE=2;

    public FaceDistortionFilter(EngineContext engine) {
        super(engine);
    }
    public FaceDistortionFilter(EngineContext engine, ArrayList<DistortionParam> faceDistortionParams, float loopDuration) {
        super(engine);
        this.faceDistortionParams = faceDistortionParams;
        this.loopDuration=loopDuration;
    }
    public void updateFaceDistortionParam(ArrayList<DistortionParam> faceDistortionParams){
        this.faceDistortionParams=faceDistortionParams;
    }
    @Override
    public int glInit() {
        // With no params it returns without creating a program, so programId stays 0 and glProcess
        // draws nothing.
        if(faceDistortionParams==null||faceDistortionParams.size()<=0)return 0;
        String vbuffer= Falcon.load("assets://glsl/face_distortion2.vert",String.class);
        String fbuffer=Falcon.load("assets://glsl/face_distortion.frag",String.class);
        // the vertex shader sizes its uniform arrays from the ParamSize define
        programId=GlUtils.createProgram("#define ParamSize "+faceDistortionParams.size()+"\n"+vbuffer,fbuffer);
        if(programId<=0){
            return -1;
        }
        a_position=GLES20.glGetAttribLocation(programId,"a_position");
        u_centers_radius=GLES20.glGetUniformLocation(programId,"u_centers_radius");
        u_scales_angles_mins_maxs=GLES20.glGetUniformLocation(programId,"u_scales_angles_mins_maxs");
        u_types_intensities=GLES20.glGetUniformLocation(programId,"u_types_intensities");
        u_faceRoll=GLES20.glGetUniformLocation(programId,"u_faceRoll");
        u_aspectRatio=GLES20.glGetUniformLocation(programId,"u_aspectRatio");
        u_counts=GLES20.glGetUniformLocation(programId,"u_counts");
        inputImageTexture=GLES20.glGetUniformLocation(programId,"inputImageTexture1");
        return 0;
    }



    @Override
    public void onEvent(FalconEvent e) {
        // Only the detection result is kept, and the next glProcess call reads it.
        this.result=e.detectResult;
    }
    public float distance(float x1,float y1,float x2,float y2){
        float a=(x2-x1),b=(y2-y1);
        return (float) Math.sqrt(a*a+b*b);
    }

    public void setIntensity(float intensity){
        this.intensity=intensity;
    }
    public float getIntensity(){
        return intensity;
    }
    @Override
    public void glProcess(FBO mFbo, int mWidth, int mHeight, int mTextureId) {
        // When no face is found the FBO is left untouched.
        if(result==null||result.faceCount==0)return ;
        // Lazy init happens here on the GL thread; the second check stops when glInit returned
        // without building a program.
        if(programId==0)glInit();
        if(programId==0)return;

        if(startLoopTimeMs<=0)startLoopTimeMs=System.currentTimeMillis();

        // The id is read before swap, so the draw samples that texture while it renders into the
        // FBO's target after the swap.
        int cacheTextureID = mFbo.getCacheTextureId();
        mFbo.swap();
        mFbo.bind();
        // The distortion moves the vertices of a 50 by 50 grid, so its density limits how smooth
        // the warp is.
        glMakeGridIfNeeded(mWidth,mHeight,0,50,50);
        GLES20.glUseProgram(programId);
        // Height over width, e.g. 1280/720 ≈ 1.78; it corrects the y offsets and is passed to the
        // shader.
        float aspectRatio=mHeight*1f/mWidth;
        int faceCount=Math.min(result.faceCount, MAX_FACE_COUNT);
        for (int i = 0; i <faceCount ; i++) {
            FaceInfo faceInfo = result.faces[i];
            // Pixel distance between the two eye landmarks.
            float iod = distance(gl2pixel(faceInfo.points[LEFT_EYE*2], mWidth), gl2pixel(faceInfo.points[LEFT_EYE * 2 + 1],mHeight),
                                 gl2pixel(faceInfo.points[RIGHT_EYE*2],mWidth), gl2pixel(faceInfo.points[RIGHT_EYE*2+1],mHeight));
            // Scales radii with face size: an iod of 200 px gives a factor of 40, so a radiusX
            // of 1 spans 40 px.
            float factor=iod/5.0f;
            int paramCount=Math.min(MAX_POINT_COUNT,faceDistortionParams.size());
            // Degrees to radians, e.g. 90 becomes π/2.
            float roll=(float) ((faceInfo.roll/180.0f)*Math.PI);
            buffer_face_rolls.put(i,roll);
            buffer_counts.put(i,paramCount);
            // Values are written straight into the backing arrays. Absolute puts leave each
            // buffer's position at 0, so the glUniform calls read from the start.
            float array_centers_radius[]=buffer_centers_radius.array();
            float array_scales_angles_mins_maxs[]=buffer_scales_angles_mins_maxs.array();
            float array_face_types_intensities[]=buffer_types_intensities.array();
            for (int j = 0; j < paramCount; j++) {
                DistortionParam param = faceDistortionParams.get(j);
                float p_x = gl2pixel(faceInfo.points[param.pos * 2], mWidth);
                float p_y = gl2pixel(faceInfo.points[param.pos * 2 + 1], mHeight);
                float p_scaleX = param.radiusX*factor;
                float p_scaleY = param.radiusY*factor;
                // The offset is rotated by -roll so it follows the head tilt, and its y part is
                // scaled by the aspect ratio. With roll 0, radiusX 1, factor 40 and offsetX 0.5,
                // p_tx is 20 px.
                float p_tx=(float) (p_scaleX*param.offsetX*Math.cos(-roll)-p_scaleY*param.offsetY*aspectRatio*Math.sin(-roll));
                float p_ty=(float) (p_scaleX*param.offsetX*Math.sin(-roll)+p_scaleY*param.offsetY*aspectRatio*Math.cos(-roll));
                // Makes the param angle relative to the tilted face.
                float p_angle=(float) ((param.angle/180.0f)*Math.PI)-roll;
                float p_min=param.min;
                float p_max=param.max;
                float p_intensity=0;

                // Other types keep strength 0. For MOVE, an iod of 200, scale 1 and width 720 give
                // 200/10*1/720 ≈ 0.028.
                if (param.type == DISTORTION_TYPE_ZOOM) {
                    p_intensity = param.scale*zoom_scale_unit;
                } else if (param.type == DISTORTION_TYPE_MOVE) {
                    p_intensity = iod/10.0f*param.scale/mWidth;
                }


                // The center is normalized per axis, but both radii are divided by the width.
                array_centers_radius[4 * i * MAX_POINT_COUNT + 4 * j]=(p_x+p_tx)/mWidth;
                array_centers_radius[4 * i * MAX_POINT_COUNT + 4 * j + 1]= (p_y + p_ty) / mHeight;
                array_centers_radius[4 * i * MAX_POINT_COUNT + 4 * j + 2]=p_scaleX/mWidth;
                array_centers_radius[4 * i * MAX_POINT_COUNT + 4 * j + 3]=p_scaleY/mWidth;

                array_scales_angles_mins_maxs[4 * i * MAX_POINT_COUNT + 4 * j]=p_intensity;
                array_scales_angles_mins_maxs[4 * i * MAX_POINT_COUNT + 4 * j + 1]=(float)(p_angle);
                array_scales_angles_mins_maxs[4 * i * MAX_POINT_COUNT + 4 * j + 2]=p_min;
                array_scales_angles_mins_maxs[4 * i * MAX_POINT_COUNT + 4 * j + 3]=p_max;

                array_face_types_intensities [2 * i * MAX_POINT_COUNT + 2 * j]=param.type;
                if(loopDuration<=0){
                    array_face_types_intensities [2 * i * MAX_POINT_COUNT + 2 * j+1]=getIntensity();
                }else{
                    // loopIndex counts elapsed cycles, and sin(π·fraction) rises from 0 to 1 and
                    // back each cycle. With loopDuration 2 and 1.5 s elapsed, the fraction is 0.75
                    // and the value ≈ 0.707.
                    float loopIndex=(System.currentTimeMillis()-startLoopTimeMs)/1000f/loopDuration;
                    array_face_types_intensities [2 * i * MAX_POINT_COUNT + 2 * j+1]=(float)Math.sin(Math.PI*(float)(loopIndex-Math.floor(loopIndex)));
                }
            }
        }
        // Zero counts make the shader skip slots still holding an earlier frame's data for faces
        // that are now absent.
        for (int i = faceCount; i < MAX_FACE_COUNT; i++) {
            buffer_face_rolls.put(i,0);
            buffer_counts.put(i,0);
        }

        // Only the slots of present faces are uploaded, faceCount*MAX_POINT_COUNT vectors.
        GLES20.glUniform4fv(u_centers_radius,faceCount*MAX_POINT_COUNT,buffer_centers_radius);
        GLES20.glUniform4fv(u_scales_angles_mins_maxs,faceCount*MAX_POINT_COUNT,buffer_scales_angles_mins_maxs);
        GLES20.glUniform2fv(u_types_intensities,faceCount*MAX_POINT_COUNT,buffer_types_intensities);
        GLES20.glUniform1fv(u_faceRoll,MAX_FACE_COUNT,buffer_face_rolls);
        GLES20.glUniform1iv(u_counts,MAX_FACE_COUNT,buffer_counts);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cacheTextureID);
        GLES20.glUniform1i(inputImageTexture, 0);
        GLES20.glUniform1f(u_aspectRatio,aspectRatio);

        GLES20.glEnableVertexAttribArray(a_position);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GLES20.glVertexAttribPointer(a_position,2,GLES20.GL_FLOAT,false,0,0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mIndexs.length,GLES20.GL_UNSIGNED_SHORT,0);

        GLES20.glDisableVertexAttribArray(a_position);

        // Unbinds the buffers so later GL code does not draw from this grid by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        mFbo.unBind();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Resetting to 0 lets a later glProcess build the program again.
        if(programId!=0){
            GLES20.glDeleteProgram(programId);
            programId=0;
        }
    }
    /**
     * Maps GL coordinates from -1..1 to 0..s, e.g. v=0 with s=720 gives 360.
     */
    float gl2pixel(float v,float s){
        return (1f+v)*s/2f;
    }
}
