/*
 * Starting state of the machine. Entry calls player.setInitState, and 1000002, 1000004 or 1000007
 * moves to Preparing (index 1). Other ids are ignored.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;

public class InitState implements IPlayState {
    private static final String TAG = "c";
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public InitState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        Log.i(TAG, "entry");
        player.setInitState();
    }

    @Override
    public void doAction(int msgId) {
        Log.i(TAG, "doAction msgId = " + msgId);
        switch (msgId) {
            // Calling setInitState here directly, with no jump, means exit and entry are not run
            // for 1000001.
            case 1000001:
                player.setInitState();
                break;
            case 1000002:
            case 1000004:
            case 1000007: {
                stateChange.jump(1, msgId);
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
