/*
 * A single check on a BaseLogInfo that returns a boolean for that event.
 */
package com.calbenor.base.analytics;

public interface ILogFilter {
    public boolean filter(BaseLogInfo item);
}
