/*
 * Builds performance logs for wifi show, click and activation and posts each one as type 1.
 */
package com.calbenor.base.analytics;

public class PerfLogReporter {
    public PerfLogReporter() {
    }

    public static void reportWifiShow() {
        PerfLogInfo logInfo = new PerfLogInfo();
        logInfo.setAction("wifi_show");
        LogDispatcher.logAsync(1, logInfo);
    }

    public static void reportWifiClick() {
        PerfLogInfo logInfo = new PerfLogInfo();
        logInfo.setAction("wifi_click");
        LogDispatcher.logAsync(1, logInfo);
    }

    public static void reportActiveInit() {
        // Active state is 0 for init, 1 for reportActive, and -1 when an error message goes along.
        reportActiveState(0L,  0, "");
    }

    public static void reportActive(long durationSec) {
        reportActiveState(durationSec, 1, "");
    }

    public static void reportActiveWithMsg(long durationSec, String errMsg) {
        reportActiveState(durationSec, -1, errMsg);
    }

    public static void reportActiveState(long duration, int activeState, String activeMsg) {
        PerfLogInfo logInfo = new PerfLogInfo();
        logInfo.setAction("wifi_active");
        // The duration is written into the ts param, not a separate field; init sends 0 and an
        // empty active_msg.
        logInfo.setTimestamp(String.valueOf(duration));
        logInfo.putExtra("active_state", String.valueOf(activeState));
        logInfo.putExtra("active_msg", activeMsg);
        LogDispatcher.logAsync(1, logInfo);
    }
}
