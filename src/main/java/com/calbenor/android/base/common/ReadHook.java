/*
 * Holds a no-op callback for when response data is read; subclasses override onDataRead to react.
 */
package com.calbenor.android.base.common;

public class ReadHook {

    /**
     * Invoked when server return data stream
     */
    public void onDataRead() { }

}
