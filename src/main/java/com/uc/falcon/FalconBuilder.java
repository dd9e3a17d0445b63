/*
 * Collects optional components and listeners; build then creates a Falcon, fills each missing
 * component with a default and injects it. The Falcon is made first because the default GL
 * processor, detector and sound player each take it as their engine context. build is
 * package-private and is reached through Falcon.createInstance.
 */
package com.uc.falcon;

import android.content.Context;

import com.uc.falcon.base.IDetector;
import com.uc.falcon.base.IGlProcessor;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.ITime;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.base.SystemClock;
import com.uc.falcon.detector.SenseMeDetector;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.parser.EffectGlProcessor;
import com.uc.falcon.sound.EmptyBgMusicPlayer;
import com.uc.falcon.sound.EmptyVoiceListener;
import com.uc.falcon.sound.IBgMusicPlayer;
import com.uc.falcon.sound.MixSoundPlayer;
import com.uc.falcon.sound.OnVoiceListener;

public class FalconBuilder {

    /**
     * Used only by the default detector.
     */
    private Context context;
    private IDetector detector;
    private IGlProcessor glProcessor;
    private OnDetectListener detectListener;
    private OnVoiceListener voiceListener;
    private ISoundPlayer soundPlayer;
    private ITime timer;
    private IBgMusicPlayer bgMusicPlayer;
    /**
     * Attached only when the default EffectGlProcessor is created; it is ignored if glProcessor is
     * already set.
     */
    private IFilter postProcessor;

    public FalconBuilder(Context context) {
        this.context = context;
    }

    public FalconBuilder setBgMusicPlayer(IBgMusicPlayer bgMusicPlayer) {
        this.bgMusicPlayer = bgMusicPlayer;
        return this;
    }

    public FalconBuilder setOnDetectListener(OnDetectListener detectListener) {
        this.detectListener = detectListener;
        return this;
    }

    public FalconBuilder setOnVoiceListener(OnVoiceListener voiceListener) {
        this.voiceListener = voiceListener;
        return this;
    }

    public FalconBuilder setSoundPlayer(ISoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
        return this;
    }

    public FalconBuilder setTimer(ITime timer) {
        this.timer = timer;
        return this;
    }

    public FalconBuilder setPostProcessor(IFilter postProcessor) {
        this.postProcessor = postProcessor;
        return this;
    }

    Falcon build() {
        // Constructing Falcon loads the native library, so Falcon.initSDK must already have run.
        Falcon falcon = new Falcon();
        // Defaults are stored back into the builder fields. A second build therefore reuses the
        // same instances, which were created with the first Falcon.
        if (glProcessor == null) {
            EffectGlProcessor processor = new EffectGlProcessor(falcon, detectListener);
            if (postProcessor != null) {
                processor.setExtraFilter(postProcessor);
            }
            glProcessor = processor;
        }
        falcon.setGlProcessor(glProcessor);
        if (detector == null) {
            // The license path comes from the static Config and is empty text when no Config is
            // registered.
            detector = new SenseMeDetector(falcon, context, Falcon.getLicensePath());
        }
        falcon.setDetector(detector);
        if (soundPlayer == null) {
            // voiceListener matters only for the default MixSoundPlayer; a supplied soundPlayer
            // ignores it.
            if (voiceListener == null) {
                voiceListener = new EmptyVoiceListener();
            }
            soundPlayer = new MixSoundPlayer(falcon, voiceListener);
        }
        falcon.setSoundPlayer(soundPlayer);
        if (bgMusicPlayer == null) {
            bgMusicPlayer = new EmptyBgMusicPlayer();
        }
        falcon.setBgMusicPlayer(bgMusicPlayer);
        if (timer == null) {
            timer = new SystemClock();
        }
        falcon.setTimer(timer);
        return falcon;
    }
}
