/*
 * Callbacks for recording start and stop, elapsed-time updates, duration limits being reached, and
 * the result or error of combining and recording.
 */
package com.garbeto.media.facade.record;

/**
 * Recording and combining events of ShortVideoRecorder.
 */
public interface ShortVideoListener {
    void onRecordStart();

    void onRecordStop(boolean hasData);

    void onRecordTimeUpdate(long duration);

    void reachMin();

    void reachMax();

    void reachZero();

    void onCombineStop(String path);

    void onCombineError(int errorCode);

    void onRecordError(int errorCode);
}
