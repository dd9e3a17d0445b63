/*
 * Handles messages once preparation has finished. Entry calls player.setPreparedState, 1000021
 * moves to Started (3), and 1000023 moves to Stopped (7). Every other id, including 1000001, is
 * ignored here.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;
import com.calbenor.base.util.log.DebugLog;

public class PreparedState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public PreparedState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        DebugLog.info("Play-PreparedState", "entry");
        player.setPreparedState();
    }

    /**
     * Offers no direct path back to Init, Preparing or Paused.
     */
    @Override
    public void doAction(int msgId) {
        Log.i("Play-PreparedState", "doAction msgId = " + msgId);
        switch (msgId) {
            case 1000021: {
                stateChange.jump(3, msgId);
                break;
            }
            case 1000023: {
                stateChange.jump(7, msgId);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void exit() {

    }
}
