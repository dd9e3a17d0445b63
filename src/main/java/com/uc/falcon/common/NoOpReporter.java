/*
 * Reporter that ignores every event; initSDK installs it when Config has none.
 */
package com.uc.falcon.common;

import com.uc.falcon.base.IReporter;

public class NoOpReporter implements IReporter {
    @Override
    public void onEvent(int type, int error, String msg, Object obj) {
        //do nothing
    }
}
