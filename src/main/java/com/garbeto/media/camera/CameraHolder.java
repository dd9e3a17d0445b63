/*
 * Keeps one process-wide camera behind a single instance whose public instance methods, apart from
 * getCameraInfo, all synchronize on it, so the Camera, its state and the remembered settings
 * change together. openCamera turns the facing flag into a camera id, then configure writes
 * preview size, frame rate, focus and torch into the camera and returns the CameraInfo that
 * getCameraInfo later hands out. startPreview attaches the stored SurfaceTexture; stopPreview and
 * releaseCamera step back down the states. Texture, error callback, facing and torch set while no
 * camera is open are held in fields and applied at the next open or preview.
 */
package com.garbeto.media.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.garbeto.media.camera.exception.CameraErrorException;
import com.garbeto.media.camera.exception.CameraHardwareException;
import com.garbeto.media.camera.exception.CameraNotSupportException;
import com.garbeto.media.facade.record.CameraConfiguration;

import java.util.List;

/**
 * Owns the one android.hardware.Camera of the recorder: opens it as the configuration asks,
 * previews into the renderer's SurfaceTexture, switches between front and back, zooms, focuses
 * and turns the torch on and off. INIT -> OPENED (openCamera) -> PREVIEW (startPreview).
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";
    /**
     * Built eagerly at class load; the private constructor makes this the only instance.
     */
    private static final CameraHolder INSTANCE = new CameraHolder();

    public enum State {
        INIT,
        OPENED,
        PREVIEW
    }

    private Camera camera;
    /**
     * Volatile because getCameraInfo reads it without the lock; releaseCamera does not clear it,
     * so it keeps the last opened camera's info.
     */
    private volatile CameraInfo cameraInfo;
    private State state = State.INIT;
    private SurfaceTexture surfaceTexture;
    private CameraConfiguration configuration = CameraConfiguration.createDefault();
    private Camera.ErrorCallback errorCallback;
    /**
     * The side openCamera looks for first; switchCamera flips it and each new configuration resets
     * it.
     */
    private boolean facingFront;
    /**
     * Survives a closed camera: configure turns the torch on at open while this is set.
     */
    private boolean torchOn;

    private CameraHolder() {
        // Taken from the default configuration, so an openCamera without setConfiguration still
        // has a side to look for.
        facingFront = configuration.facing == CameraConfiguration.Facing.FRONT;
    }

    public static CameraHolder getInstance() {
        return INSTANCE;
    }

    public synchronized State getState() {
        return state;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /**
     * Used by the next openCamera, which starts with the torch off.
     */
    public synchronized void setConfiguration(CameraConfiguration configuration) {
        this.configuration = configuration;
        this.facingFront = configuration.facing == CameraConfiguration.Facing.FRONT;
        // Cleared here so a toggled torch does not carry into a new configuration; an already open
        // camera keeps its flash mode until it is configured again.
        this.torchOn = false;
    }

    /**
     * Also moves a running preview onto the new texture.
     */
    public synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // With no open camera only the field changes and startPreview attaches it later; a failure
        // is logged and the field still holds the new texture.
        if (camera != null && surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    public synchronized void setErrorCallback(Camera.ErrorCallback callback) {
        this.errorCallback = callback;
        // Stored first so openCamera can attach it to a camera opened later.
        if (camera != null) {
            camera.setErrorCallback(callback);
        }
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        // Not stored: with no open camera the callback is dropped, and stopPreview and
        // releaseCamera clear it on the camera.
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public synchronized void openCamera() throws CameraHardwareException, CameraNotSupportException {
        // Calling again while open does nothing and keeps the current state, PREVIEW included.
        if (camera != null) {
            return;
        }
        int cameraId = findCamera(facingFront);
        if (cameraId < 0) {
            // Falls back to whatever camera exists, for devices with one camera.
            cameraId = findCamera(!facingFront);
        }
        if (cameraId < 0) {
            throw new CameraNotSupportException("no camera to open");
        }
        // A RuntimeException from Camera.open becomes a checked CameraHardwareException, and
        // camera stays null so a later call can retry.
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
            throw new CameraHardwareException("open camera " + cameraId + " failed: " + e.getMessage());
        }
        if (camera == null) {
            throw new CameraHardwareException("open camera " + cameraId + " returned null");
        }
        // A camera that rejects its parameters is released before throwing, so the holder never
        // keeps an open camera while in INIT.
        try {
            cameraInfo = configure(cameraId);
        } catch (RuntimeException e) {
            camera.release();
            camera = null;
            throw new CameraNotSupportException("camera parameters not supported: " + e.getMessage());
        }
        camera.setErrorCallback(errorCallback);
        state = State.OPENED;
    }

    /**
     * Returns the lowest id with the wanted facing, or -1; one CameraInfo is refilled for each id.
     */
    private static int findCamera(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the preview size closest to the configured one, a frame rate range that reaches the
     * configured rate, continuous focus where offered, and the torch while it is on.
     */
    private CameraInfo configure(int cameraId) {
        Camera.CameraInfo hardware = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, hardware);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Area difference plus 1000 per pixel of width difference, so width weighs most. With
            // 1280x720 configured, 960x720 scores 230400 + 320000 = 550400 and 1920x1080 scores
            // 1152000 + 640000 = 1792000; an exact match scores 0. The strict comparison keeps the
            // first listed size on a tie.
            long score = Math.abs((long) size.width * size.height - (long) configuration.width * configuration.height)
                    + Math.abs(size.width - configuration.width) * 1000L;
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        // Fps ranges are in thousandths of a frame per second, so 30 becomes 30000.
        int wantedFps = configuration.frameRate * 1000;
        int[] chosenRange = null;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                // Keeps the range with the smallest maximum still at or above the target: for 30
                // fps among [7000,60000], [15000,30000] and [30000,30000], [15000,30000] wins by
                // being listed first. When none reaches the target the camera's own range stays.
                if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= wantedFps
                        && (chosenRange == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                        < chosenRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
                    chosenRange = range;
                }
            }
        }
        if (chosenRange != null) {
            parameters.setPreviewFpsRange(chosenRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    chosenRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash is only written when the torch is wanted, so a camera opened with torchOn false
        // keeps its own flash mode.
        if (torchOn && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);

        CameraInfo info = new CameraInfo();
        info.cameraId = cameraId;
        info.facing = hardware.facing;
        info.orientation = hardware.orientation;
        // Read from parameters, so with no supported sizes listed it is the camera's default size.
        Camera.Size previewSize = parameters.getPreviewSize();
        info.previewWidth = previewSize.width;
        info.previewHeight = previewSize.height;
        // Needs both focus areas and AUTO mode, the mode autoFocus switches to.
        info.supportTouchFocus = parameters.getMaxNumFocusAreas() > 0
                && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        info.touchFocusEnabled = configuration.focusMode != CameraConfiguration.FocusMode.AUTO;
        return info;
    }

    public synchronized void startPreview() throws CameraErrorException {
        // With no camera this does nothing, so openCamera must come first; while already
        // previewing it also does nothing.
        if (camera == null || state == State.PREVIEW) {
            return;
        }
        try {
            if (surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
            }
            camera.startPreview();
        } catch (Exception e) {
            // State stays OPENED on failure, so a later startPreview tries again.
            throw new CameraErrorException("start preview failed: " + e.getMessage());
        }
        state = State.PREVIEW;
    }

    public synchronized void stopPreview() {
        if (camera != null && state == State.PREVIEW) {
            // The callback is dropped here and must be set again after the next startPreview.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            state = State.OPENED;
        }
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        state = State.INIT;
    }

    /**
     * Reopens the preview on the other camera, with the torch off. Returns false when there is
     * only one camera or the other one fails to start, leaving no camera open in the second case.
     */
    public synchronized boolean switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return false;
        }
        // Read before stopPreview resets the state, so the preview restarts only if it was
        // running.
        boolean previewing = state == State.PREVIEW;
        stopPreview();
        releaseCamera();
        // Stays flipped if opening fails, so the next openCamera tries the new side first.
        facingFront = !facingFront;
        torchOn = false;
        try {
            openCamera();
            if (previewing) {
                startPreview();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * One step in or out; returns the zoom as a fraction of the maximum, 0 without zoom support.
     */
    public synchronized float zoom(boolean zoomIn) {
        if (camera == null) {
            return 0f;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported() || parameters.getMaxZoom() <= 0) {
            return 0f;
        }
        int max = parameters.getMaxZoom();
        // A twentieth of the range per step, at least 1: with max 60 the step is 3, and zooming in
        // from 58 gives 61, clamped to 60, returning 1.0; with max 10, 10 / 20 is 0, so the step
        // is 1.
        int step = Math.max(1, max / 20);
        int zoom = parameters.getZoom() + (zoomIn ? step : -step);
        zoom = Math.max(0, Math.min(max, zoom));
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
        return (float) zoom / max;
    }

    /**
     * Runs one auto-focus pass; without auto focus the callback gets false at once.
     */
    public synchronized void autoFocus(Camera.AutoFocusCallback callback) {
        // Read once so the check below works on one value.
        CameraInfo info = cameraInfo;
        if (camera == null || state != State.PREVIEW || info == null || !info.supportTouchFocus) {
            // camera may be null here, so the callback must accept a null camera.
            callback.onAutoFocus(false, camera);
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus stays off from here until resetFocus.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            callback.onAutoFocus(false, camera);
        }
    }

    /**
     * Turns the torch on or off. The state is kept while the camera is closed and applied when it
     * opens again; a camera without a torch (the front one) is left as it is.
     */
    public synchronized void switchTorch() {
        // Flipped before the null check, so a toggle with the camera closed takes effect at the
        // next openCamera.
        torchOn = !torchOn;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Without torch support the flag still flips but the camera is left untouched.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Back to continuous focus after a touch focus.
     */
    public synchronized void resetFocus() {
        if (camera == null) {
            return;
        }
        try {
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                // Focus areas are cleared only when continuous video focus is offered; otherwise
                // nothing is written.
                parameters.setFocusAreas(null);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
