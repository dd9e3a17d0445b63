/*
 * Reports the result of opening the camera, with a numeric code on failure, and camera change
 * events.
 */
package com.garbeto.media.facade.record;

/**
 * Camera open results, on the main thread. Fail codes: 1 not supported, 2 no camera, 3 disabled,
 * 4 hardware, 5 camera error, 6 unknown, 7 server died, 8 other.
 */
public interface CameraListener {
    void onOpenSuccess();

    void onOpenFail(int error);

    void onCameraChange();
}
