/*
 * Drives playback through eight state objects that share one MediaPlayerCore and call back into
 * this machine. handleMessage forwards each message id to the current state, which may call jump.
 * jump runs the old state's exit, swaps in the state at the given index and records that index. It
 * then runs the new state's entry with the triggering id.
 */
package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;

import java.util.ArrayList;
import java.util.List;

public class PlayStateMachine implements IStateChange {
    private static final String TAG = "e";
    private List<IPlayState> states = new ArrayList<>();
    private IPlayState currentState;
    private int currState;

    public PlayStateMachine(MediaPlayerCore player) {
        InitState initState = new InitState(player, this);
        PreparingState preparingState = new PreparingState(player, this);
        PreparedState preparedState = new PreparedState(player, this);
        StartedState startedState = new StartedState(player, this);
        PausedState pausedState = new PausedState(player, this);
        StoppedState stoppedState = new StoppedState(player, this);
        CompleteState completeState = new CompleteState(player, this);
        PlayErrorState errorState = new PlayErrorState(player, this);
        // The position in this list is the state index passed to jump()
        this.states.add(initState);
        this.states.add(preparingState);
        this.states.add(preparedState);
        this.states.add(startedState);
        this.states.add(pausedState);
        this.states.add(completeState);
        this.states.add(errorState);
        this.states.add(stoppedState);
        // Begins in InitState without calling its entry. currState keeps its default of 0, which
        // matches this index.
        this.currentState = initState;
    }

    public void handleMessage(int msgId) {
        Log.d(TAG, "handleMessage : " + currentState.getClass().getSimpleName() + " " + msgId);
        this.currentState.doAction(msgId);
    }

    @Override
    public void jump(int index, int msgId) {
        String previousClass = this.currentState.getClass().getSimpleName();
        this.currentState.exit();
        // Valid indexes are 0 to 7. Any other value throws from states.get after exit has already
        // run.
        this.currentState = this.states.get(index);
        String nextClass = this.currentState.getClass().getSimpleName();
        Log.d(TAG, "jump : " + previousClass + " -> " + nextClass);
        // Set before entry, so a state's entry sees its own index through getCurrState.
        currState = index;
        this.currentState.entry(msgId);
    }

    @Override
    public int getCurrState() {
        return currState;
    }

}
