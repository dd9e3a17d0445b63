/*
 * Reports that a process finished or failed with an error code.
 */
package com.garbeto.media.shortvideo.player;

public interface DuetVideoListener {
    void onFinish();

    void onError(int errorCode);
}
