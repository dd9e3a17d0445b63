/*
 * Callback for engine reports: one of the action codes below, an error code, a message and a
 * payload.
 */
package com.uc.falcon.base;

public interface IReporter {

    int ACTION_SET_EFFECT = 0x1001;
    int ACTION_ERROR_REPORT = 0x2001;
    int ACTION_INFO = 0x3001;
    int ACTION_SET_BG_MUSIC = 0x4001;

    void onEvent(int action, int error, String msg, Object data);
}
