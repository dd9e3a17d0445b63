/*
 * Contract for an effect stage whose process call maps an input texture id to the texture id to
 * draw. In FalconEffectProcessor, listeners only take effect if they are set before init.
 */
package com.garbeto.media.effect;

import com.uc.falcon.State;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.sound.IBgMusicPlayer;
import com.uc.falcon.sound.OnVoiceListener;

public interface EffectProcessor {

    void setBgMusicPlayer(IBgMusicPlayer player);
    void setOnVoiceListener(OnVoiceListener listener);
    ISoundPlayer getSoundPlayer();
    void setOnDetectListener(OnDetectListener listener);
    State getState();
    int process(int inputTexId);
    void setEffect(String path);
    void setInputSize(int width, int height);
    int init();
    int destroy();
    void setBeautyParam(BeautyConfig config);
    int release();
}
