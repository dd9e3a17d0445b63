package com.uc.falcon.base;

public interface ISoundPlayer {
    /**
     * Sounds are addressed by uid when played, by path when preloaded.
     */
    void play(String uid, int loopTime);

    void pause();

    void pause(String uid);

    void resume();

    void resume(String uid);

    void replay();

    void stop(String uid);

    void preload(String path);

    void unload(String path);

    void clean();
}
