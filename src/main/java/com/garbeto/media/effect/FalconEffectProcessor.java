/*
 * Adapts a Falcon engine to EffectProcessor. Listeners and players go into the FalconBuilder, and
 * init creates the engine from that builder, so they only reach an engine if set before init.
 * Beauty settings are stored, then applied at init and on each later setBeautyParam call.
 * setEffect and the getters act only on an existing engine. Until init runs, process hands back
 * the input texture unchanged.
 */
package com.garbeto.media.effect;

import android.content.Context;

import com.uc.falcon.Falcon;
import com.uc.falcon.FalconBuilder;
import com.uc.falcon.State;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.parser.effect.BeautyParam;
import com.uc.falcon.sound.IBgMusicPlayer;
import com.uc.falcon.sound.OnVoiceListener;

public class FalconEffectProcessor implements EffectProcessor {

    private FalconBuilder builder;
    private Falcon falcon;
    private int inputWidth;
    private int inputHeight;
    private BeautyConfig beautyConfig;


    public FalconEffectProcessor(Context context){
        builder = new FalconBuilder(context);
    }

    @Override
    public void setBgMusicPlayer(IBgMusicPlayer player) {
        builder.setBgMusicPlayer(player);
    }
    @Override
    public void setOnVoiceListener(OnVoiceListener listener) {
        builder.setOnVoiceListener(listener);
    }
    @Override
    public ISoundPlayer getSoundPlayer() {
        if (falcon != null){
            return falcon.getPlayer();
        }
        return null;
    }
    @Override
    public void setOnDetectListener(OnDetectListener listener) {
        builder.setOnDetectListener(listener);
    }
    @Override
    public State getState() {
        if (falcon != null){
            return falcon.getState();
        }
        // A fresh State is returned when there is no engine, so changes made to it are kept
        // nowhere.
        return new State();
    }
    @Override
    public int process(int inputTexId) {
        // Before init the frame passes through untouched, so callers can draw the result either
        // way.
        if (falcon == null){
            return inputTexId;
        }
        // Uses the size from setInputSize, which is 0 by 0 until that is called.
        return falcon.glProcess(inputWidth, inputHeight, inputTexId);
    }
    @Override
    public void setEffect(String path) {
        // Unlike beauty settings, an effect path given before init is dropped rather than stored.
        if (falcon != null){
            falcon.setEffect(path);
        }
    }
    @Override
    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }
    @Override
    public int init() {
        falcon = Falcon.createInstance(builder);
        int result = falcon.init();

        // Applies the config stored by an earlier setBeautyParam, which could not reach an engine
        // then; this runs after falcon.init and before glInit.
        setBeautyParam(beautyConfig);
        falcon.glInit();
        return result;
    }
    @Override
    public int destroy() {
        if (falcon != null){
            falcon.glDestroy();
        }
        return 0;
    }
    @Override
    public void setBeautyParam(BeautyConfig config) {
        beautyConfig = config;
        if (falcon == null) {
            return;
        }
        if (config == null){
            return;
        }
        BeautyParam param = falcon.getState().getBeautyParam();
        param.blurCount = config.getBlurCount();
        param.bright = config.getBright();
        param.buff = config.getBuff();
        param.enableBeauty = config.isEnableBeauty();
        param.enableLookup = config.isEnableLookup();
        param.slimFace = config.getSlimFace();
        param.enableSlimFace = config.isEnableSlimFace();
        param.vivid = config.getVivid();

    }
    @Override
    public int release() {
        return 0;
    }
}
