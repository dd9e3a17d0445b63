/*
 * Renders a face-reshaping pass over a camera frame by drawing a grid mesh through a program built
 * from an asset vertex shader and a pass-through fragment shader. onEvent stores the latest
 * detection result, and setParams or setMorphBean stores ten intensity values. glInit must run on
 * the GL thread before glProcess, since glProcess uses the uniform and attribute locations that
 * glInit looks up. Each glProcess converts the last detected face's 106 normalized landmarks to
 * pixels, uploads 24 of them with the surface size and intensities, and draws into the swapped
 * FBO. dispose deletes the program and clears the grid flag so the grid is rebuilt on the next
 * use.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.parser.effect.DistortionPoint;
import com.uc.falcon.parser.effect.FaceShapeParams;

import java.util.ArrayList;

/**
 * Relies on vbo, ibo, mIndexs and glMakeGridIfNeeded from DistortionFilterBase; this class only
 * supplies the program, the uniforms and the draw call.
 */
public class FaceMagicExFilter extends DistortionFilterBase {

    /**
     * Samples uTexture0 at the interpolated coordinate and writes it unchanged, so any reshaping
     * must come from the vertex stage loaded in glInit.
     */
    public static final String frameFragShaderInfo =
            "precision mediump float;\n" +
                    "uniform sampler2D uTexture0;\n" +
                    "varying vec2 vTexCoordinate;\n" +
                    "void main() \n" +
                    "{\n" +
                    "vec4 color = texture2D(uTexture0, vTexCoordinate);\n" +
                    "gl_FragColor = color;\n" +
                    "}";

    /**
     * Updated only by events that report at least one face, so it keeps the previous faces
     * otherwise; glProcess reads result.faces instead.
     */
    FaceInfo[] faceInfo;

    private int mGLProgramId = -1;

    private int mGLAttributePosition = -1;
    private int mGLUniformTexture = -1;

    /**
     * Each locationN uniform receives landmark N in pixels, read from facePointsInPixel[2N] and
     * [2N+1]; for example, location72 gets indices 144 and 145.
     */
    private int mGLUniformLocation5 = -1;
    private int mGLUniformLocation10 = -1;
    private int mGLUniformLocation13 = -1;
    private int mGLUniformLocation16 = -1;
    private int mGLUniformLocation19 = -1;
    private int mGLUniformLocation22 = -1;
    private int mGLUniformLocation27 = -1;
    private int mGLUniformLocation43 = -1;
    private int mGLUniformLocation46 = -1;
    private int mGLUniformLocation49 = -1;
    private int mGLUniformLocation52 = -1;
    private int mGLUniformLocation55 = -1;
    private int mGLUniformLocation72 = -1;
    private int mGLUniformLocation73 = -1;
    private int mGLUniformLocation74 = -1;
    private int mGLUniformLocation77 = -1;
    private int mGLUniformLocation78 = -1;
    private int mGLUniformLocation79 = -1;
    private int mGLUniformLocation80 = -1;
    private int mGLUniformLocation81 = -1;
    private int mGLUniformLocation82 = -1;
    private int mGLUniformLocation83 = -1;
    private int mGLUniformLocation84 = -1;
    private int mGLUniformLocation90 = -1;

    private int mSurfaceWidthLocation = -1;
    private int mSurfaceHeightLocation = -1;

    private int mFaceIntensityLocation = -1;
    /**
     * Face, chin, forehead, mouth and nose start at 0.5, while cut-chin, both eye values,
     * long-nose and short-nose start at 0 until setParams changes them.
     */
    private float mFaceIntensityValue = 0.5f;

    private int mChinIntensityLocation = -1;
    private float mChinIntensityValue = 0.5f;

    private int mCutChinIntensityLocation = -1;
    private float mCutChinIntensityValue = 0.0f;

    private int mForeHeadIntensityLocation = -1;
    private float mForeHeadIntensityValue = 0.5f;

    private int mLargeEyeIntensityLocation = -1;
    private float mLargeEyeIntensityValue = 0.0f;

    private int mShrinkEyeIntensityLocation = -1;
    private float mShrinkEyeIntensityValue = 0.0f;

    private int mMouthIntensityLocation = -1;
    private float mMouthIntensityValue = 0.5f;

    private int mNoseIntensityLocation = -1;
    private float mNoseIntensityValue = 0.5f;

    private int mLongNoseIntensityLocation = -1;
    private float mLongNoseIntensityValue = 0.0f;

    private int mShortNoseIntensityLocation = -1;
    private float mShortNoseIntensityValue = 0.0f;

    /**
     * Replaced on every event, including with null, so a frame without faces makes glProcess skip
     * drawing altogether.
     */
    private DetectResult result;
    /**
     * Once true, later glInit calls return -1 early instead of looking the locations up again.
     */
    private boolean mInitSuccess = false;
    /**
     * Guards the one-time grid build in glProcess; dispose clears it so the grid is rebuilt at the
     * next frame's size.
     */
    private boolean isInitVertex = false;

    private float[] facePointsInPixel = new float[212]; // 脸部点(像素坐标系)


    ArrayList<DistortionPoint> faceMagicParams;

    public FaceMagicExFilter(EngineContext engineContext) {
        super(engineContext);
    }

    /**
     * The params list is kept in faceMagicParams; intensities still come from the defaults or from
     * setParams.
     */
    public FaceMagicExFilter(EngineContext engineContext, String res, ArrayList<DistortionPoint> params) {
        super(engineContext);
        this.faceMagicParams = params;
    }

    /**
     * Maps each FaceShapeParams field to setParams indices 0 to 9 in that order, and returns this
     * so it can be chained after construction.
     */
    public FaceMagicExFilter setMorphBean(FaceShapeParams faceShapeParams) {
        setParams(0, faceShapeParams.face);
        setParams(1, faceShapeParams.longChin);
        setParams(2, faceShapeParams.thinChin);
        setParams(3, faceShapeParams.forehead);
        setParams(4, faceShapeParams.bigEye);
        setParams(5, faceShapeParams.smallEye);
        setParams(6, faceShapeParams.mouth);
        setParams(7, faceShapeParams.thinNose);
        setParams(8, faceShapeParams.longNose);
        setParams(9, faceShapeParams.shortNose);

        return this;
    }

    @Override
    public int glInit() {
        // The program is compiled before the mInitSuccess check, so this load and compile also run
        // on a repeated call.
        final String vert = Falcon.load("assets://glsl/magic/base_magic.vert", String.class);
        mGLProgramId = GlUtils.createProgram(vert, frameFragShaderInfo);

        if (mInitSuccess) {
            return -1;
        }
        // If program creation gives a non-positive id, the locations stay -1 and mInitSuccess
        // stays false, yet 0 is still returned; GL then ignores glUniform calls made with location
        // -1.
        if (mGLProgramId > 0) {
            mGLAttributePosition = GLES20.glGetAttribLocation(mGLProgramId, "aPosition");
            mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgramId, "uTexture0");

            // Any of these names that the vertex shader does not declare or use comes back as -1,
            // and its upload in glProcess then has no effect.
            mGLUniformLocation5 = GLES20.glGetUniformLocation(mGLProgramId, "location5");
            mGLUniformLocation10 = GLES20.glGetUniformLocation(mGLProgramId, "location10");
            mGLUniformLocation13 = GLES20.glGetUniformLocation(mGLProgramId, "location13");
            mGLUniformLocation16 = GLES20.glGetUniformLocation(mGLProgramId, "location16");
            mGLUniformLocation19 = GLES20.glGetUniformLocation(mGLProgramId, "location19");
            mGLUniformLocation22 = GLES20.glGetUniformLocation(mGLProgramId, "location22");
            mGLUniformLocation27 = GLES20.glGetUniformLocation(mGLProgramId, "location27");
            mGLUniformLocation43 = GLES20.glGetUniformLocation(mGLProgramId, "location43");
            mGLUniformLocation46 = GLES20.glGetUniformLocation(mGLProgramId, "location46");
            mGLUniformLocation49 = GLES20.glGetUniformLocation(mGLProgramId, "location49");
            mGLUniformLocation52 = GLES20.glGetUniformLocation(mGLProgramId, "location52");
            mGLUniformLocation55 = GLES20.glGetUniformLocation(mGLProgramId, "location55");

            mGLUniformLocation72 = GLES20.glGetUniformLocation(mGLProgramId, "location72");
            mGLUniformLocation73 = GLES20.glGetUniformLocation(mGLProgramId, "location73");
            mGLUniformLocation74 = GLES20.glGetUniformLocation(mGLProgramId, "location74");
            mGLUniformLocation77 = GLES20.glGetUniformLocation(mGLProgramId, "location77");
            mGLUniformLocation78 = GLES20.glGetUniformLocation(mGLProgramId, "location78");
            mGLUniformLocation79 = GLES20.glGetUniformLocation(mGLProgramId, "location79");
            mGLUniformLocation80 = GLES20.glGetUniformLocation(mGLProgramId, "location80");
            mGLUniformLocation81 = GLES20.glGetUniformLocation(mGLProgramId, "location81");
            mGLUniformLocation82 = GLES20.glGetUniformLocation(mGLProgramId, "location82");
            mGLUniformLocation83 = GLES20.glGetUniformLocation(mGLProgramId, "location83");
            mGLUniformLocation84 = GLES20.glGetUniformLocation(mGLProgramId, "location84");
            mGLUniformLocation90 = GLES20.glGetUniformLocation(mGLProgramId, "location90");

            mSurfaceWidthLocation = GLES20.glGetUniformLocation(mGLProgramId, "surfaceWidth");
            mSurfaceHeightLocation = GLES20.glGetUniformLocation(mGLProgramId, "surfaceHeight");
            mFaceIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "faceIntensity");
            mChinIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "chinIntensity");
            mCutChinIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "cutChinIntensity");
            mForeHeadIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "foreHeadIntensity");
            mNoseIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "noseIntensity");
            mLongNoseIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "longNoseIntensity");
            mShortNoseIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "shortNoseIntensity");
            mMouthIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "mouthIntensity");
            mLargeEyeIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "largeEyeIntensity");
            mShrinkEyeIntensityLocation = GLES20.glGetUniformLocation(mGLProgramId, "shrinkEyeIntensity");
            mInitSuccess = true;
        }
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        result = event.detectResult;

        // faceInfo only changes when this event carries a result with faceCount above zero.
        if (event.detectResult != null && event.detectResult.faceCount > 0) {
            faceInfo = result.faces;
        }
    }


    /**
     * Index 0 face, 1 chin, 2 cut-chin, 3 forehead, 4 large eye, 5 shrink eye, 6 mouth, 7 nose, 8
     * long nose, 9 short nose; values are stored raw and only used at the next glProcess.
     */
    public void setParams(int effect_type, float r) {
        switch (effect_type) {
            case 0:
                this.mFaceIntensityValue = r;
                break;
            case 1:
                this.mChinIntensityValue = r;
                break;
            case 2:
                this.mCutChinIntensityValue = r;
                break;
            case 3:
                this.mForeHeadIntensityValue = r;
                break;
            case 4:
                this.mLargeEyeIntensityValue = r;
                break;
            case 5:
                this.mShrinkEyeIntensityValue = r;
                break;
            case 6:
                this.mMouthIntensityValue = r;
                break;
            case 7:
                this.mNoseIntensityValue = r;
                break;
            case 8:
                this.mLongNoseIntensityValue = r;
                break;
            case 9:
                this.mShortNoseIntensityValue = r;
                break;
            // Indices outside 0 to 9 are ignored and change nothing.
            default:
                break;
        }
    }

    /**
     * pts must hold at least 212 floats in the range -1 to 1; a null array returns early and keeps
     * the previous frame's pixel points.
     */
    public void updateInfo(float[] pts, int imgWidth, int imgHeight) {
        if (pts == null) {
            return;
        }
        // 106个点,全部换算成像素坐标系
        for (int i = 0; i < 106; i++) {
            // Maps -1 to 0 and 1 to the full size; for example, x = 0.5 with a 720 px width gives
            // (1.5 / 2) * 720 = 540.
            facePointsInPixel[2 * i] = (pts[2 * i] + 1.0f) / 2.0f * imgWidth;
            facePointsInPixel[2 * i + 1] = (pts[2 * i + 1] + 1.0f) / 2.0f * imgHeight;
        }
    }

    @Override
    public void glProcess(FBO fbo, int imgWidth, int imgHeight, int textureId) {
        // With no result or zero faces, no swap, bind or draw happens.
        if (result != null && result.faceCount > 0) {
            // The cache texture id is read before fbo.swap(), so the draw samples the texture the
            // FBO reported before swapping while it renders to the target bound afterwards.
            int texture = fbo.getCacheTextureId();

            fbo.swap();
            fbo.bind();

            // Only the last face in result.faces is reshaped; with three faces, index 2 is used.
            int readyIndex = result.faceCount - 1;
            this.updateInfo(result.faces[readyIndex].points, imgWidth, imgHeight);

            GLES20.glUseProgram(mGLProgramId);

            // The grid is built from the first processed frame's width and height; later size
            // changes are not picked up until dispose clears the flag.
            if (!isInitVertex) {
                isInitVertex = true;
                glMakeGridIfNeeded(imgWidth, imgHeight, 24.0f, 0, 0);
            }

            GLES20.glUniform1f(mSurfaceWidthLocation, imgWidth);
            GLES20.glUniform1f(mSurfaceHeightLocation, imgHeight);

            // These indices are always twice the landmark number, so pairs 10 and 11 hold landmark
            // 5 as pixel x and y.
            GLES20.glUniform2f(mGLUniformLocation5, facePointsInPixel[10], facePointsInPixel[11]);
            GLES20.glUniform2f(mGLUniformLocation10, facePointsInPixel[20], facePointsInPixel[21]);
            GLES20.glUniform2f(mGLUniformLocation13, facePointsInPixel[26], facePointsInPixel[27]);
            GLES20.glUniform2f(mGLUniformLocation16, facePointsInPixel[32], facePointsInPixel[33]);
            GLES20.glUniform2f(mGLUniformLocation19, facePointsInPixel[38], facePointsInPixel[39]);
            GLES20.glUniform2f(mGLUniformLocation22, facePointsInPixel[44], facePointsInPixel[45]);
            GLES20.glUniform2f(mGLUniformLocation27, facePointsInPixel[54], facePointsInPixel[55]);
            GLES20.glUniform2f(mGLUniformLocation43, facePointsInPixel[86], facePointsInPixel[87]);
            GLES20.glUniform2f(mGLUniformLocation46, facePointsInPixel[92], facePointsInPixel[93]);
            GLES20.glUniform2f(mGLUniformLocation49, facePointsInPixel[98], facePointsInPixel[99]);
            GLES20.glUniform2f(mGLUniformLocation52, facePointsInPixel[104], facePointsInPixel[105]);
            GLES20.glUniform2f(mGLUniformLocation55, facePointsInPixel[110], facePointsInPixel[111]);

            GLES20.glUniform2f(mGLUniformLocation72, facePointsInPixel[144], facePointsInPixel[145]);
            GLES20.glUniform2f(mGLUniformLocation73, facePointsInPixel[146], facePointsInPixel[147]);
            GLES20.glUniform2f(mGLUniformLocation74, facePointsInPixel[148], facePointsInPixel[149]);
            GLES20.glUniform2f(mGLUniformLocation77, facePointsInPixel[154], facePointsInPixel[155]);
            GLES20.glUniform2f(mGLUniformLocation78, facePointsInPixel[156], facePointsInPixel[157]);
            GLES20.glUniform2f(mGLUniformLocation79, facePointsInPixel[158], facePointsInPixel[159]);
            GLES20.glUniform2f(mGLUniformLocation80, facePointsInPixel[160], facePointsInPixel[161]);
            GLES20.glUniform2f(mGLUniformLocation81, facePointsInPixel[162], facePointsInPixel[163]);
            GLES20.glUniform2f(mGLUniformLocation82, facePointsInPixel[164], facePointsInPixel[165]);
            GLES20.glUniform2f(mGLUniformLocation83, facePointsInPixel[166], facePointsInPixel[167]);
            GLES20.glUniform2f(mGLUniformLocation84, facePointsInPixel[168], facePointsInPixel[169]);
            GLES20.glUniform2f(mGLUniformLocation90, facePointsInPixel[180], facePointsInPixel[181]);


            GLES20.glUniform1f(mFaceIntensityLocation, this.mFaceIntensityValue);
            GLES20.glUniform1f(mForeHeadIntensityLocation, this.mForeHeadIntensityValue);
            GLES20.glUniform1f(mNoseIntensityLocation, this.mNoseIntensityValue);
            // Long-nose, short-nose and cut-chin are multiplied by 3 before upload; for example, a
            // stored 0.4 reaches the shader as 1.2, while the other seven values pass through
            // unchanged.
            GLES20.glUniform1f(mLongNoseIntensityLocation, this.mLongNoseIntensityValue * 3.0f);
            GLES20.glUniform1f(mShortNoseIntensityLocation, this.mShortNoseIntensityValue * 3.0f);
            GLES20.glUniform1f(mMouthIntensityLocation, this.mMouthIntensityValue);
            GLES20.glUniform1f(mLargeEyeIntensityLocation, this.mLargeEyeIntensityValue);
            GLES20.glUniform1f(mShrinkEyeIntensityLocation, this.mShrinkEyeIntensityValue);
            GLES20.glUniform1f(mChinIntensityLocation, this.mChinIntensityValue);
            GLES20.glUniform1f(mCutChinIntensityLocation, this.mCutChinIntensityValue * 3.0f);

            // Texture unit 0 is bound, and uTexture0 is set to 0 to match it.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(mGLUniformTexture, 0);

            // 网格形布局处理
            GLES20.glEnableVertexAttribArray(mGLAttributePosition);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);
            GLES20.glVertexAttribPointer(mGLAttributePosition, 2, GLES20.GL_FLOAT, false, 0, 0);
            // The count is the full length of mIndexs with 16-bit indices, so the base class's
            // index buffer must hold exactly those shorts.
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, mIndexs.length, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glDisableVertexAttribArray(mGLAttributePosition);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            // The FBO is unbound only inside the face branch, matching the bind above it.
            fbo.unBind();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The program id is set to 0 after deletion, so a second dispose skips glDeleteProgram.
        if (mGLProgramId != 0) {
            GLES20.glDeleteProgram(mGLProgramId);
            mGLProgramId = 0;
        }
        // Clearing this makes the next glProcess call glMakeGridIfNeeded again.
        isInitVertex = false;
        // 清除残留的GL错误
        GLES20.glGetError();
    }
}
