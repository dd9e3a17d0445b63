/*
 * Lets states switch to an indexed state and read the current index.
 */
package com.calbenor.android.player.playstate;

public interface IStateChange {

    void jump(int targetIndex, int msgId);

    int getCurrState();

}
