/*
 * Receives the zoom level, as a fraction, after each pinch.
 */
package com.garbeto.media.camera;

/**
 * Zoom after a pinch, from 0 (none) to 1 (the camera's maximum).
 */
public interface CameraZoomListener {
    void onZoomProgress(float progress);
}
