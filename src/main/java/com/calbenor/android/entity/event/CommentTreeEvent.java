/*
 * Carries a comment action code and a position. The code is meant to be one of the three MSG_
 * constants. Both values are fixed by the constructor and only read afterward.
 */
package com.calbenor.android.entity.event;

public class CommentTreeEvent implements BaseEvent {
    public static final int MSG_COMMENT_SEND_START = 0;
    public static final int MSG_COMMENT_REPLY_ON_KEYBOARD = 1;
    public static final int MSG_COMMENT_SHOW_EMOJI = 2;
    /**
     * The constructor always overwrites this -1 initializer, so no instance keeps it.
     */
    private int msg = -1;
    private int position;


    public CommentTreeEvent(int msg,int position) {
        this.msg = msg;
        this.position = position;
    }

    public int getMsg() {
        return msg;
    }

    public int getPosition() {
        return position;
    }
}
