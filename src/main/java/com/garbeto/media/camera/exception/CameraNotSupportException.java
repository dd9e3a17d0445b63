/*
 * Checked; thrown when there is no camera to open or its parameters are rejected.
 */
package com.garbeto.media.camera.exception;

public class CameraNotSupportException extends Exception {
    public CameraNotSupportException(String message) {
        super(message);
    }
}
