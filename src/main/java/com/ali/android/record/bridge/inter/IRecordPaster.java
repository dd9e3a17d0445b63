/*
 * Fetches online pasters, reporting a response or a failure through RecordPasterCallback.
 */
package com.ali.android.record.bridge.inter;

import com.ali.android.record.bridge.callback.RecordPasterCallback;

public interface IRecordPaster {

    void getOnlinePaster(RecordPasterCallback callback);

}
