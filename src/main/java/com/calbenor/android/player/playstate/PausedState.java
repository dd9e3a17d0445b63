/*
 * Handles messages while paused. Entry calls player.setPauseState. doAction sends ids on to Init
 * (0), Preparing (1), Started (3), Error (6) or Stopped (7), or re-enters itself for 1000019. For
 * 1000010 and 1000018 it calls player methods directly without changing state. Other ids are
 * ignored.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;

public class PausedState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public PausedState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        Log.i("Play-PauseState", "entry");
        player.setPauseState();
    }

    @Override
    public void doAction(int msgId) {
        Log.i("Play-PauseState", "doAction msgId = " + msgId);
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
            // Stays paused: only the player is updated, so no exit or entry runs.
            case 1000010: {
                player.setProgressSeekPauseState();
                break;
            }
            case 1000011: {
                stateChange.jump(6, msgId);
                break;
            }
            case 1000014: {
                stateChange.jump(3, msgId);
                break;
            }
            case 1000018: {
                player.touch2seek();
                break;
            }
            case 1000019: {
                // Index 4 is this state, so the check passes whenever Paused is current, and the
                // jump re-enters it, repeating setPauseState.
                if (stateChange.getCurrState() == 4) {
                    stateChange.jump(4, msgId);
                }
                break;
            }
            // Shares the move to Started (3) with 1000002, 1000007 and 1000014.
            case 1000020:
            case 1000022: {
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
