/*
 * Contract for reporting whether the app is currently in the foreground.
 */
package com.calbenor.base.app;

public interface ForegroundDetector {

    public boolean isAppForeground();
}
