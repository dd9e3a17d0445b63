/*
 * Log info with module performance whose setters write string params and return this for chaining;
 * setFirst stores true as "1" and false as "0".
 */
package com.calbenor.base.analytics;

public class PerfLogInfo extends BaseLogInfo {
    public PerfLogInfo() {
        this.setModule("performance");
    }

    public PerfLogInfo setTimestamp(String ts) {
        this.params.put("ts",ts);
        return this;
    }

    public PerfLogInfo setFirst(boolean first) {
        this.params.put("is_first", first ? "1" : "0");

        return this;
    }

    public PerfLogInfo setEvent(String event) {
        this.params.put("event", event);
        return this;
    }

    public PerfLogInfo setEventName(String eventName) {
        this.params.put("event_name", eventName);
        return this;
    }
}
