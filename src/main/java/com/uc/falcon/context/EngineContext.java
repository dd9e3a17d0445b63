/*
 * Abstract engine context that hands out the shared timer, state, texture, program, detector and
 * sound services. Because it is an Executor, it also runs the tasks submitted to it.
 */
package com.uc.falcon.context;

import com.uc.falcon.State;
import com.uc.falcon.base.IDetector;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.ITime;
import com.uc.falcon.graphics.ProgramManager;
import com.uc.falcon.graphics.texture.TextureManager;
import com.uc.falcon.sound.IBgMusicPlayer;

import java.util.concurrent.Executor;

public abstract class EngineContext implements Executor {
    public abstract ITime getTimer();

    public abstract State getState();

    public abstract TextureManager getTextureManager();

    public abstract IDetector getDetector();

    public abstract ProgramManager getProgramManager();

    public abstract ISoundPlayer getPlayer();

    public abstract IBgMusicPlayer getBgMusicPlayer();
}
