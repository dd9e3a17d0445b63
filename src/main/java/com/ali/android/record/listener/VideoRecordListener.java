/*
 * Reports recording start, stop and errors, combine results, and max, min and zero limits.
 */
package com.ali.android.record.listener;

/**
 * desc:录制相关监听
 */
public interface VideoRecordListener {
    void onRecordStart();

    void onRecordError(int errorCode);

    void onRecordStop(boolean hasData);

    void onCombineError(int errorCode);

    void onCombineStop(String recordFile);

    void reachMax();

    void reachZero();

    void reachMin();
}
