package com.garbeto.media.facade.music;

public interface IStickerMusicPlayer {

    void dispose();

    void init();

    /**
     * The music file path, and the tag the sticker's music filter gives it.
     */
    void musicChanged(String path, String tag);
}
