/*
 * One callback through which a player reports a failure by its code.
 */
package com.garbeto.media.shortvideo.player;

/**
 * Playback failure of the module's players, with their error code.
 */
public interface OnErrorListener {
    void onError(int errorCode);
}
