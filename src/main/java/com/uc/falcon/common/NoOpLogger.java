/*
 * Logger that discards every message; initSDK installs it when Config has none.
 */
package com.uc.falcon.common;

import com.uc.falcon.base.ILogger;

public class NoOpLogger implements ILogger {
    @Override
    public void log(int level, String tag, String msg) {
        //do nothing
    }
}
