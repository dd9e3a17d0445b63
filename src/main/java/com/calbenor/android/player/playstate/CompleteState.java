/*
 * Handles messages after playback completes. Entry calls player.setCompleteState. doAction maps
 * ids to a jump to Init (0), Preparing (1) or Started (3), or runs touch2seek without changing
 * state. Unlisted ids are ignored.
 */
package com.calbenor.android.player.playstate;

import com.calbenor.android.player.core.MediaPlayerCore;

public class CompleteState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public CompleteState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        player.setCompleteState();
    }

    @Override
    public void doAction(int msgId) {
        switch (msgId) {
            case 1000001: {
                stateChange.jump(0, msgId);
                break;
            }
            case 1000002: {
                stateChange.jump(3, msgId);
                break;
            }
            case 1000004: {
                stateChange.jump(1, msgId);
                break;
            }
            case 1000007: {
                stateChange.jump(3, msgId);
                break;
            }
            case 1000018: {
                player.touch2seek();
                break;
            }
            case 1000019: {
                // The current index is 5 while this state is active, so 1000019 re-enters
                // CompleteState, running exit, then entry and setCompleteState again.
                if (stateChange.getCurrState() == 5) {
                    stateChange.jump(5, msgId);
                }
                break;
            }
            case 1000020: {
                stateChange.jump(3, msgId);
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
