/*
 * Checked; thrown when the device reports that it has no camera.
 */
package com.garbeto.media.camera.exception;

public class NoCameraException extends Exception {
    public NoCameraException(String message) {
        super(message);
    }
}
