/*
 * Ties the camera preview to recording. init creates VideoController, AudioController and
 * StreamController with default audio and video configs, plus a bright-screen wake lock.
 * bindRenderCameraView routes the view's renderer into VideoController and registers a surface
 * listener: surface creation opens the camera through the CameraHolder singleton and surface
 * destruction releases it. openCamera reports numeric results to CameraListener on the main
 * handler, and its preview callback feeds computeBrightness. start checks the SDK level, camera
 * state and audio readiness, then holds the wake lock while StreamController records, and stop
 * undoes both.
 */
package com.garbeto.media.facade.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.garbeto.media.audio.IAudioProvider;
import com.garbeto.media.camera.CameraChecker;
import com.garbeto.media.camera.CameraHolder;
import com.garbeto.media.camera.CameraInfo;
import com.garbeto.media.camera.exception.CameraDisabledException;
import com.garbeto.media.camera.exception.CameraErrorException;
import com.garbeto.media.camera.exception.CameraHardwareException;
import com.garbeto.media.camera.exception.CameraNotSupportException;
import com.garbeto.media.camera.exception.NoCameraException;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.WeakRunnableHandler;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.controller.AudioController;
import com.garbeto.media.controller.IRecordListener;
import com.garbeto.media.controller.StreamController;
import com.garbeto.media.controller.VideoController;
import com.garbeto.media.processor.IProcessor;
import com.garbeto.media.shortvideo.IPtsProvider;
import com.garbeto.media.ui.RenderSurfaceView;

/**
 * Opens and closes the camera from render surface callbacks and drives recording through
 * StreamController. init must run before any setter that uses audioController, streamController or
 * videoController.
 */
class CameraRecorder {
    private Context context;
    private StreamController streamController;
    private AudioController audioController;
    private PowerManager.WakeLock wakeLock;
    private VideoController videoController;
    private RenderCameraView renderCameraView;
    /**
     * True only after openCamera reaches result 0; cleared by stopCamera and bindRenderCameraView.
     * checkStartConditions refuses to record while it is false, and stopCamera does nothing while
     * it is false.
     */
    private boolean cameraOpened;
    private CameraListener cameraListener;
    private CameraBrightnessListener brightnessListener;
    private VideoConfig videoConfig = VideoConfig.createDefault();
    private AudioConfig audioConfig = AudioConfig.createDefault();
    /**
     * Minimum gap in milliseconds between two brightness reports; computeBrightness drops preview
     * frames that arrive sooner.
     */
    private long brightnessIntervalMs;
    final float brightnessThreshold = 0.18f;
    /**
     * Set only by init, so start before init fails check code 2 unless an earlier check fails
     * first.
     */
    private boolean audioReady;
    private Camera.PreviewCallback previewCallback;
    /**
     * Set by the camera error callback; once true, computeBrightness returns early on every later
     * frame.
     */
    private boolean previewErrored = false;
    /**
     * cameraListener open results are posted through this handler, while onCameraChange in
     * switchCamera runs directly on the calling thread.
     */
    private WeakRunnableHandler mainHandler = new WeakRunnableHandler();
    private IAudioProvider audioProvider;
    private FilterType filterType = FilterType.NONE;
    private boolean surfaceReady = false;
    private IRecordListener recordListener;
    private Bitmap watermarkBitmap;
    private RenderSurfaceView.SurfaceListener surfaceListener = new RenderSurfaceView.SurfaceListener() {
        @Override
        public void onSurfaceCreated() {
            surfaceReady = true;
            startCamera();
        }

        @Override
        public void onSurfaceDestroyed() {
            surfaceReady = false;
            stopCamera();
        }
    };

    @SuppressLint("InvalidWakeLockTag")
    public void init(Context context) {
        Logger.info("LfMedia", "Version : 1.0.0");
        Logger.info("LfMedia", "Branch : master");
        this.context = context;
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and ON_AFTER_RELEASE
        // restarts the user activity timer on release so the screen does not turn off at once. It
        // is held only between start and stop.
        wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "LfMedia");
        videoController = new VideoController(this.context);
        audioController = new AudioController();
        // Passes whatever provider is stored at this moment; setAudioProvider forwards later
        // changes.
        audioController.setAudioProvider(audioProvider);
        streamController = new StreamController(videoController, audioController);
        streamController.setAudioConfig(audioConfig);
        streamController.setVideoConfig(videoConfig);
        audioReady = true;
    }

    /**
     * Must be called after init, because audioController is created there.
     */
    public void setAudioProvider(IAudioProvider audioProvider) {
        this.audioProvider = audioProvider;
        audioController.setAudioProvider(audioProvider);
    }

    public void bindRenderCameraView(RenderCameraView view) {
        renderCameraView = view;
        // The renderer must be taken from the view before it goes to VideoController, so recorded
        // frames come from the same renderer that draws the preview.
        renderCameraView.getRenderer().setPaster(watermarkBitmap);
        videoController.setRenderer(renderCameraView.getRenderer());
        // When the view already has a SurfaceTexture, any camera is stopped and released, then
        // reopened directly onto that texture rather than waiting for a surface callback.
        if (renderCameraView.getSurfaceTexture() != null) {
            CameraHolder.getInstance().stopPreview();
            CameraHolder.getInstance().releaseCamera();
            cameraOpened = false;
            Logger.info("CameraHolder", "setRenderCameraView");
            startCamera();
        }
        renderCameraView.setSurfaceListener(surfaceListener);
    }

    public void setRecordListener(IRecordListener listener) {
        this.recordListener = listener;
        streamController.setRecordListener(this.recordListener);
    }

    private void startCamera() {
        // Needs renderCameraView to be bound; the texture comes from its current renderer.
        openCamera(renderCameraView.getSurfaceTexture());
    }

    private void stopCamera() {
        if (!cameraOpened) {
            return;
        }
        // The error callback is detached first, so errors raised while stopping no longer set
        // previewErrored or post onOpenFail.
        CameraHolder.getInstance().setErrorCallback((Camera.ErrorCallback) null);
        CameraHolder.getInstance().stopPreview();
        CameraHolder.getInstance().releaseCamera();
        cameraOpened = false;
    }

    private void openCamera(SurfaceTexture surfaceTexture) {
        // Result codes: 0 success, 1 not supported, 2 no camera, 3 disabled, 4 hardware error, 5
        // camera error. The asynchronous error callback uses 6 unknown, 7 server died, 8 anything
        // else. For example, a disabled camera leaves result 3, skips opening and posts
        // onOpenFail(3).
        int result = 0;
        try {
            CameraChecker.checkCamera(context);
        } catch (CameraDisabledException e) {
            result = 3;
            e.printStackTrace();
        } catch (NoCameraException e) {
            result = 2;
            e.printStackTrace();
        }
        if (result == 0) {
            CameraHolder.State state = CameraHolder.getInstance().getState();
            // The texture is set even when already previewing, so a new surface takes over a
            // running preview without reopening the camera.
            CameraHolder.getInstance().setSurfaceTexture(surfaceTexture);
            // In PREVIEW state the open steps are skipped but result stays 0, so onOpenSuccess is
            // still posted and cameraOpened becomes true.
            if (state != CameraHolder.State.PREVIEW) {
                try {
                    CameraHolder.getInstance().setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            previewErrored = true;
                            final int failCode;
                            if (error == Camera.CAMERA_ERROR_UNKNOWN) {
                                failCode = 6;
                            } else if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                                failCode = 7;
                            } else {
                                failCode = 8;
                            }
                            if (cameraListener != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraListener.onOpenFail(failCode);
                                    }
                                });
                            }
                        }
                    });
                    CameraHolder.getInstance().openCamera();
                    // The callback is kept in previewCallback so switchCamera can install it again
                    // on the switched camera.
                    CameraHolder.getInstance().setPreviewCallback(previewCallback = new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            computeBrightness(data, camera);
                        }
                    });
                    // Zero makes computeBrightness only stamp the time on the first frame, so the
                    // first report comes one interval after preview starts.
                    lastBrightnessTime = 0;
                    CameraHolder.getInstance().startPreview();
                } catch (CameraHardwareException e) {
                    result = 4;
                    e.printStackTrace();
                } catch (CameraNotSupportException e) {
                    e.printStackTrace();
                    result = 1;
                } catch (CameraErrorException e) {
                    result = 5;
                    e.printStackTrace();
                }
            }
        }
        if (result == 0) {
            if (cameraListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraListener.onOpenSuccess();
                    }
                });
            }
            this.cameraOpened = true;
        } else {
            if (cameraListener != null) {
                final int failCode = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraListener.onOpenFail(failCode);
                    }
                });
            }
        }
    }

    public void setProcessor(IProcessor processor) {
        streamController.setProcessor(processor);
    }

    public void setVideoConfig(VideoConfig config) {
        this.videoConfig = config;
        streamController.setVideoConfig(this.videoConfig);
    }

    public void setCameraConfiguration(CameraConfiguration configuration) {
        CameraHolder.getInstance().setConfiguration(configuration);
    }

    private int checkStartConditions() {
        Logger.debug("LfMedia", "Check start");
        // Checked in this order, so an SDK below 18 returns 3 even when the camera is closed.
        // These codes go to IRecordListener.onError and are separate from the openCamera codes.
        if (Build.VERSION.SDK_INT < 18) {
            Logger.debug("LfMedia", "Android sdk version error");
            return 3;
        }
        if (!cameraOpened) {
            Logger.debug("LfMedia", "The camera have not open");
            return 1;
        }
        if (!audioReady) {
            Logger.debug("LfMedia", "Can not record the audio");
            return 2;
        }
        Logger.debug("LfMedia", "Check end");
        return 0;
    }

    public boolean start() {
        // Failure is reported both by the false return and, when a listener is set, by onError
        // with the check code.
        int result = checkStartConditions();
        if (result == 0) {
            startRecording();
            return true;
        } else {
            if (recordListener != null) {
                recordListener.onError(result);
            }
            return false;
        }
    }

    private void startRecording() {
        // The wake lock is taken before recording starts and is released again in stop and
        // release.
        acquireWakeLock();
        streamController.startRecording();
    }

    public void setRecordingFlags(boolean isRecordVideo, boolean isRecordAudio) {
        streamController.setMediaEnabled(isRecordVideo, isRecordAudio);
    }

    public void stop() {
        // The wake lock is released before stopping, so the screen may dim even if stopRecording
        // takes a while.
        releaseWakeLock();
        streamController.stopRecording();
    }

    private void acquireWakeLock() {
        // The isHeld guard matters because wake locks are reference counted by default: repeated
        // start calls would otherwise need the same number of releases.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setFilter(@NonNull FilterType type) {
        // Returns early when the type is unchanged, so the same lookup bitmap is not loaded twice.
        // NONE passes a null lookup, which RenderCameraView.setLookup treats as turning beauty
        // color on.
        if (type == filterType) {
            return;
        }
        filterType = type;
        if (filterType == FilterType.NONE) {
            renderCameraView.setLookup(null);
        } else {
            Bitmap bitmap = BitmapLoader.loadBitmap(context, type.getPath());
            renderCameraView.setLookup(bitmap);
        }
    }

    public void setSpeed(float speed) {
        streamController.setSpeed(speed);
    }

    public void setMirror(boolean isMirror) {
        if (renderCameraView != null) {
            renderCameraView.mirror(isMirror);
        }
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public void switchCamera() {
        // Listener and renderer are told only when CameraHolder reports that the switch happened;
        // the brightness timer restarts with the reattached preview callback.
        boolean switched = CameraHolder.getInstance().switchCamera();
        if (switched) {
            if (cameraListener != null) {
                cameraListener.onCameraChange();
            }
            if (renderCameraView != null && renderCameraView.getRenderer() != null) {
                renderCameraView.getRenderer().switchCamera();
            }
            if (previewCallback != null) {
                CameraHolder.getInstance().setPreviewCallback(previewCallback);
                lastBrightnessTime = 0;
            }
        }
    }

    public CameraInfo getCameraInfo() {
        return CameraHolder.getInstance().getCameraInfo();
    }

    public void resetFocus() {
        CameraHolder.getInstance().resetFocus();
    }

    public void switchTorch() {
        CameraHolder.getInstance().switchTorch();
    }

    public void release() {
        releaseWakeLock();
        // Nulling the lock makes both wake lock helpers skip it from now on. The camera itself is
        // closed only through stopCamera.
        wakeLock = null;
        streamController.release();
    }

    /**
     * Zero means no frame has been timed since the preview started or the camera switched.
     */
    private long lastBrightnessTime = 0L;

    // Averages the luma values along both diagonals of the preview frame
    private void computeBrightness(byte[] nv12, Camera camera) {
        // Frames are only measured while CameraHolder is previewing, no camera error has been
        // seen, the parameters can be read and a brightness listener is set.
        if (CameraHolder.getInstance().getState() == CameraHolder.State.PREVIEW) {
            if (previewErrored) {
                return;
            }
            Camera.Size previewSize;
            try {
                previewSize = camera.getParameters().getPreviewSize();
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            if (brightnessListener == null || previewSize == null) {
                return;
            }
            if (lastBrightnessTime == 0) {
                lastBrightnessTime = System.currentTimeMillis();
                return;
            }
            if (System.currentTimeMillis() - lastBrightnessTime < brightnessIntervalMs) {
                return;
            }
            lastBrightnessTime = System.currentTimeMillis();
            long totalYVal = 0L;
            // The two diagonals run top-left to bottom-right and bottom-left to top-right. For a
            // 1280x720 frame the ratio is 0.5625, so x = 100 gives y1 = round(56.25) = 56 and y2 =
            // 720 - 56 = 664.
            float ySkipRatio = (float) previewSize.height / (float) previewSize.width;
            for (int x = 0; x < previewSize.width; x++) {
                float ySkipF = ((float) x * ySkipRatio);
                int y1 = Math.round(ySkipF);
                int y2 = previewSize.height - Math.round(ySkipF);
                // The first width*height bytes of the frame are the luma plane, read row-major as
                // x + y * width. The & 0xff turns each signed byte into 0..255.
                totalYVal += (long) (nv12[x + y1 * previewSize.width] & 0xff);
                totalYVal += (long) (nv12[x + y2 * previewSize.width] & 0xff);
            }
            // There are two samples per column, so dividing by width * 2 gives a mean luma in
            // 0..255; for 1280 columns that is 2560 samples.
            int brightnessVal = (int) (totalYVal / (previewSize.width * 2));
            brightnessListener.onBrightnessChange(brightnessVal);
        }
    }

    public void setPtsProvider(IPtsProvider previewPtsProvider) {
        videoController.setPtsProvider(previewPtsProvider);
    }
}
