/*
 * Handles messages while a source is being prepared. Entry calls player.setPrepareingState.
 * doAction moves to Error (6) for 1000005 or 1000006, Prepared (2) for 1000008, Paused (4) for
 * 1000015 and Stopped (7) for 1000023. Other ids are ignored.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;
import com.calbenor.base.util.log.DebugLog;

public class PreparingState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public PreparingState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        DebugLog.info("Play-PreparingState", "entry");
        player.setPrepareingState();
    }

    @Override
    public void doAction(int msgId) {
        Log.i("Play-PreparingState", "doAction msgId = " + msgId);
        // 1000001 has no case here, so it is ignored while preparing.
        switch (msgId) {
            case 1000005: {
                stateChange.jump(6, msgId);
                break;
            }
            case 1000006:
                stateChange.jump(6, msgId);
                break;
            case 1000008: {
                stateChange.jump(2, msgId);
                break;
            }
            // Goes straight to Paused, skipping Prepared and Started. PausedState.entry then calls
            // setPauseState.
            case 1000015: {
                stateChange.jump(4, msgId);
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
