/*
 * Applies Falcon effects to OpenGL textures. The constructor creates and initializes a Falcon
 * instance timed by the EffectLibrary singleton; initGl then sets up a frame drawer and Falcon's
 * GL side. setEffect switches the effect with beauty and slim-face turned off, and process runs
 * Falcon on a texture and returns its int result.
 */
package com.garbeto.media.shortvideo.effect;

import android.content.Context;

import com.garbeto.media.opengl.render.FrameDrawer;
import com.uc.falcon.Falcon;
import com.uc.falcon.FalconBuilder;
import com.uc.falcon.parser.effect.BeautyParam;

public class FalconEffectProcessor {

    private Falcon falcon;
    protected FrameDrawer glHelper;

    public FalconEffectProcessor(Context context) {
        this.falcon = Falcon.createInstance(new FalconBuilder(context).setTimer(EffectLibrary.getInstance()));
        falcon.init();
    }

    public void initGl() {
        glHelper = FrameDrawer.create();
        glHelper.init();
        falcon.glInit();
    }

    public void setEffect(String path) {
        BeautyParam parm = falcon.getState().getBeautyParam();
        parm.enableBeauty = false;
        parm.enableSlimFace = false;
        falcon.setEffect(path);
    }

    public int process(int width, int height, int texId) {
        return falcon.glProcess(width, height, texId);
    }

    public String getEffectPath(FilterType type) {
        if (type == FilterType.ghost) {
            return "type://ghost";
        } else if (type == FilterType.soul) {
            return "type://soul";
        } else if (type == FilterType.shake) {
            return "type://shake";
        } else if (type == FilterType.wave) {
            return "type://wave";
        }
        // Types without a case here get an empty path.
        return "";
    }

}
