/*
 * Every callback is empty, so BgMusicFilter still tracks its own state and State's music tag, but
 * nothing plays.
 */
package com.uc.falcon.sound;

/**
 * The background music player FalconBuilder uses when the caller gives none: effect music is
 * ignored.
 */
public class EmptyBgMusicPlayer implements IBgMusicPlayer {

    @Override
    public void onMusicChanged(String preSrc, String nextSrc) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void dispose() {
    }
}
