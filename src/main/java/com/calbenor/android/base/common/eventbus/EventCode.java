/*
 * Wraps one int code that is fixed at construction and only read back through getCode.
 */
package com.calbenor.android.base.common.eventbus;

public class EventCode {
    public EventCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    private int code;
}
