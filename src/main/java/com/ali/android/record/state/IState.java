package com.ali.android.record.state;

import android.os.Message;

/**
 * State of a state machine that processes messages
 */
public interface IState
{
    /**
     * processMessage returns HANDLED when this state consumed the message and NOT_HANDLED
     * otherwise.
     */
    boolean HANDLED = true;
    boolean NOT_HANDLED = false;

    /**
     * Called when a state is entered.
     */
    void enter();

    /**
     * Called when a state is exited.
     */
    void exit();

    /**
     * Process the message.
     *
     * @param msg to process
     * @return HANDLED or NOT_HANDLED
     */
    boolean processMessage(Message msg);

    /**
     * @return name of state
     */
    String getName();
}
