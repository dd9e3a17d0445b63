package com.calbenor.android.player.playstate;

import android.util.Log;

import com.calbenor.android.player.core.MediaPlayerCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes each message to the current state, which decides whether to jump. It starts in InitState,
 * matching currState's default of 0.
 */
public class PlayStateMachine implements IStateChange {
    private static final String TAG = "e";
    private List<IPlayState> states = new ArrayList<>();
    private IPlayState currentState;
    private int currState;

    public PlayStateMachine(MediaPlayerCore player) {
        InitState ret1 = new InitState(player, this);
        PreparingState ret2 = new PreparingState(player, this);
        PreparedState ret3 = new PreparedState(player, this);
        StartedState ret4 = new StartedState(player, this);
        PausedState ret5 = new PausedState(player, this);
        StoppedState ret6 = new StoppedState(player, this);
        CompleteState ret7 = new CompleteState(player, this);
        PlayErrorState ret8 = new PlayErrorState(player, this);
        // The position in this list is the state index passed to jump()
        this.states.add(ret1);
        this.states.add(ret2);
        this.states.add(ret3);
        this.states.add(ret4);
        this.states.add(ret5);
        // Complete sits at 5, PlayError at 6 and Stopped at 7, which is not the construction
        // order. Every state's jump target depends on this order.
        this.states.add(ret7);
        this.states.add(ret8);
        this.states.add(ret6);
        this.currentState = ret1;
    }

    public void handleMessage(int msgId) {
        Log.d(TAG, "handleMessage : " + currentState.getClass().getSimpleName() + " " + msgId);
        this.currentState.doAction(msgId);
    }

    @Override
    public void jump(int index, int msgId) {
        String ret = this.currentState.getClass().getSimpleName();
        // exit runs before the index lookup, so an index outside 0..7 throws from get after the
        // old state has already exited.
        this.currentState.exit();
        this.currentState = this.states.get(index);
        String nextClass = this.currentState.getClass().getSimpleName();
        Log.d(TAG, "jump : " + ret + " -> " + nextClass);
        // The index is recorded before entry, so entry and anything it triggers see the new index.
        currState = index;
        this.currentState.entry(msgId);
    }

    @Override
    public int getCurrState() {
        return currState;
    }

}
