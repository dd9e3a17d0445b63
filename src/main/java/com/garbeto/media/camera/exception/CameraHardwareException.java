/*
 * Checked; thrown when the camera cannot be opened.
 */
package com.garbeto.media.camera.exception;

public class CameraHardwareException extends Exception {
    public CameraHardwareException(String message) {
        super(message);
    }
}
