/*
 * One state object in MediaPlayerCore's state machine. entry updates the player for playing, and
 * doAction either asks IStateChange to jump to another state index, passing the message id along,
 * or acts on the player directly and stays. Ids not listed reach the empty default and are
 * ignored.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;

/**
 * Playing, at index 3. Pause, stop-screen and the play/turn buttons go to Paused (4), completion
 * to Complete (5), an error to PlayError (6), 1000023 to Stopped (7), 1000004 to Preparing (1)
 * and 1000001 back to Init (0). Messages asking to start again are ignored while playing.
 */
public class StartedState implements IPlayState {
    private MediaPlayerCore player;
    private IStateChange stateChange;

    public StartedState(MediaPlayerCore player, IStateChange stateChange) {
        this.player = player;
        this.stateChange = stateChange;
    }

    @Override
    public void entry(int msgId) {
        Log.i("Play-StartedState", "entry");
        // Runs on every entry, including the re-entry from 1000019.
        player.setPlayState();
    }

    @Override
    public void doAction(int msgId) {
        Log.i("Play-StartedState", "doAction msgId = " + msgId);
        switch (msgId) {
            case 1000001: {
                stateChange.jump(0, msgId);
                break;
            }
            case 1000004: {
                stateChange.jump(1, msgId);
                break;
            }
            // Four message ids lead to the same jump to Paused, and the target state receives the
            // original id.
            case 1000002:
            case 1000007:
            case 1000013:
            case 1000015: {
                stateChange.jump(4, msgId);
                break;
            }
            // Handled in place, like the paused seek in PausedState.
            case 1000010: {
                player.setProgressSeekPlayState();
                break;
            }
            case 1000011: {
                stateChange.jump(6, msgId);
                break;
            }
            case 1000012: {
                stateChange.jump(5, msgId);
                break;
            }
            case 1000018: {
                // Handled in place, without a state change.
                player.touch2seek();
                break;
            }
            // Re-enters Started after a touch seek, so playback resumes from the new position.
            case 1000019: {
                // getCurrState is compared with this state's own index, 3, before jumping to
                // itself.
                if (stateChange.getCurrState() == 3) {
                    stateChange.jump(3, msgId);
                }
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

    /**
     * Nothing is undone when this state is left.
     */
    @Override
    public void exit() {

    }
}
