/*
 * Applies a fixed slim-face distortion loaded from a JSON asset, scaled by the slimFace setting,
 * by handing the parsed parameters to the face distortion base filter. It does nothing while
 * slimming is off, while slimFace is 0, or while the state reports that a face distortion is
 * already active.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.FBO;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.parser.FaceDistortionParser;
import com.uc.falcon.parser.effect.BeautyParam;
import com.uc.falcon.parser.effect.DistortionParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BeautySlimFaceFilter extends FaceDistortionFilter {
    public static final String SMALL_FACE_PARAM = "assets://FaceDistortionParam/small_face.json";

    public BeautySlimFaceFilter(EngineContext mContext) {
        super(mContext);
    }

    private ArrayList<DistortionParam> smallFace;
    private BeautyParam beautyParam;

    @Override
    public void glProcess(FBO fbo, int inputWidth, int inputHeight, int textureId) {
        beautyParam = context.getState().getBeautyParam();
        // 如果已经选择了动态美型功能，这里返回
        if(!beautyParam.enableSlimFace || beautyParam.slimFace == 0 || context.getState().getFaceDistortion()){return;}

        // Parameters are loaded and parsed once. If parsing fails, the result is null, so the load
        // runs again on the next frame.
        if (smallFace == null){
            smallFace = getSmallFaceParam();
            updateFaceDistortionParam(smallFace);
        }
        super.glProcess(fbo, inputWidth, inputHeight, textureId);
    }

    private ArrayList<DistortionParam> getSmallFaceParam(){
        String json = Falcon.load(SMALL_FACE_PARAM,String.class);
        try {
            return FaceDistortionParser.parseDistortionParams(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public float getIntensity() {
        // Reads the parameter captured by the latest glProcess call, so glProcess must run before
        // this.
        return beautyParam.slimFace;
    }
}
