/*
 * Checked; thrown when device policy blocks use of the camera.
 */
package com.garbeto.media.camera.exception;

public class CameraDisabledException extends Exception {
    public CameraDisabledException(String message) {
        super(message);
    }
}
