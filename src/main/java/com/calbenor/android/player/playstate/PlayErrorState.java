/*
 * Handles messages after a playback error. Entry calls player.setPlayErrState. 1000001 returns to
 * Init (0), and five ids move to Preparing (1). All others are ignored.
 */
package com.calbenor.android.player.playstate;

import com.calbenor.android.player.core.MediaPlayerCore;

public class PlayErrorState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public PlayErrorState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        player.setPlayErrState();
    }

    @Override
    public void doAction(int msgId) {
        switch (msgId) {
            case 1000001: {
                stateChange.jump(0, msgId);
                break;
            }
            // Started and Paused are not reachable from here; only Init and Preparing are.
            case 1000002:
            case 1000004:
            case 1000007:
            case 1000016:
            case 1000017: {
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
