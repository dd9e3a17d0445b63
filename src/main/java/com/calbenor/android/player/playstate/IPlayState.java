/*
 * Playback state contract: entry on arrival, doAction per message, exit before leaving.
 */
package com.calbenor.android.player.playstate;

public interface IPlayState {

    void entry(int msgId);

    void doAction(int msgId);

    void exit();

}
