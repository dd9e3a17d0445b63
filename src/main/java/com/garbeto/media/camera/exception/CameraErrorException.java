/*
 * Checked; thrown when starting the camera preview fails.
 */
package com.garbeto.media.camera.exception;

public class CameraErrorException extends Exception {
    public CameraErrorException(String message) {
        super(message);
    }
}
