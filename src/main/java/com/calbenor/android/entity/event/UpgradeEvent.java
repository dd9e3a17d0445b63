/*
 * Holds one message code. The constructor sets it, and unlike the other events setMsg can change
 * it afterward.
 */
package com.calbenor.android.entity.event;

public class UpgradeEvent implements BaseEvent {

    private int msg;

    public void setMsg(int msg) {
        this.msg = msg;
    }

    public UpgradeEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
