/*
 * A plain holder that openCamera fills in once for each opened camera. touchFocusEnabled comes
 * from the configuration, while supportTouchFocus reflects the hardware.
 */
package com.garbeto.media.camera;

/**
 * What the open camera is: id, facing (Camera.CameraInfo.CAMERA_FACING_*), sensor orientation in
 * degrees, preview size as the sensor delivers it, and its focus abilities.
 */
public class CameraInfo {
    public int cameraId;
    public int facing;
    public int orientation;
    public int previewWidth;
    public int previewHeight;
    public boolean supportTouchFocus;
    public boolean touchFocusEnabled;
}
