/*
 * Handles messages after playback stops. Entry calls player.setStoppedState. 1000001 goes to Init
 * (0), 1000011 to Error (6), and six other ids to Preparing (1). Anything else is ignored.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;
import com.calbenor.base.util.log.DebugLog;

public class StoppedState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public StoppedState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        DebugLog.info("Play-StoppedState", "entry");
        player.setStoppedState();
    }

    @Override
    public void doAction(int msgId) {
        Log.i("Play-StoppedState", "doAction msgId = " + msgId);
        switch (msgId) {
            case 1000001: {
                stateChange.jump(0, msgId);
                break;
            }
            case 1000002:
            case 1000004:
            case 1000007:
            case 1000020:
            case 1000021:
            case 1000022: {
                // Passes the fixed id 1000004, not the received one, so PreparingState.entry gets
                // 1000004 whichever of the six ids arrived.
                stateChange.jump(1, 1000004);
                break;
            }

            case 1000011: {
                stateChange.jump(6, msgId);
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
