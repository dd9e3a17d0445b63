package com.garbeto.media.facade.music;

public interface IStickerMusicPlayer {

    void dispose();

    void init();

    /**
     * The action string is passed as given, alongside the music file path.
     */
    void musicChanged(String action, String path);
}
