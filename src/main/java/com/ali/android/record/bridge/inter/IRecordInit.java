/*
 * Single hook RecordBridge calls whenever a lazily read service field is null.
 */
package com.ali.android.record.bridge.inter;

public interface IRecordInit {

    void recordInit();
}
