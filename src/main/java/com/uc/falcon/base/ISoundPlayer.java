package com.uc.falcon.base;

public interface ISoundPlayer {
    /**
     * Every call addresses a sound by its file path, which MixSoundPlayer keeps one decoder for.
     */
    void play(String path, int loopTime);

    void pause();

    void pause(String path);

    void resume();

    void resume(String path);

    void replay();

    void stop(String path);

    void preload(String path);

    void unload(String path);

    void clean();
}
