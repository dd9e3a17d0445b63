/*
 * Builds a video encoder for each recording session and attaches it to the BaseRenderer. On start,
 * ColorFormatUtils decides whether surface input works for the current config, and the answer is
 * recorded in metadata. The controller then creates either a SurfaceVideoEncoder, handed over
 * through setRecorder, or a VideoEncoder, handed over through setVideoRecorder. Both encoders
 * share the encode listener and a timestamp provider. Stop clears both renderer slots and stops
 * whichever encoder exists, while pause and resume only toggle the live encoder.
 */
package com.garbeto.media.controller;

import android.content.Context;
import android.util.Log;

import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.encoder.ColorFormatUtils;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.IPtsProvider;
import com.garbeto.media.shortvideo.SpeedPtsProvider;
import com.garbeto.media.video.BaseRenderer;
import com.garbeto.media.video.DuetVideoRenderer;
import com.garbeto.media.video.OnVideoEncodeListener;
import com.garbeto.media.video.SurfaceVideoEncoder;
import com.garbeto.media.video.VideoEncoder;

public class VideoController {

    /**
     * The config is pushed to the renderer whenever either one is set, so the renderer always
     * holds the current config.
     */
    private VideoConfig videoConfig = VideoConfig.createDefault();
    private Context context;
    private float speed = 1.0f;
    private BaseRenderer renderer;
    private VideoEncoder videoRecorder;
    private SurfaceVideoEncoder surfaceRecorder;
    private OnVideoEncodeListener encodeListener;
    private boolean useSurfaceRecorder;
    /**
     * ptsProvider is the provider for the current session and is chosen again on each start.
     * externalPtsProvider keeps what setPtsProvider supplied, so a renderer-owned or generated
     * provider from an earlier session does not carry over.
     */
    private IPtsProvider ptsProvider;
    private IPtsProvider externalPtsProvider;

    public VideoController(Context context) {
        this.context = context;
    }

    public void setRenderer(BaseRenderer renderer) {
        // The renderer must not be null. It receives the current config at once.
        this.renderer = renderer;
        this.renderer.setVideoConfiguration(videoConfig);
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        if (null != renderer) {
            renderer.setVideoConfiguration(this.videoConfig);
        }
    }

    public void setEncodeListener(OnVideoEncodeListener encodeListener) {
        this.encodeListener = encodeListener;
    }

    public void startRecording() {
        // Without a listener or renderer, this only logs and returns. StreamController sets the
        // listener just before calling this.
        if (null == encodeListener || null == renderer) {
            Logger.info("LfMedia", "No listener or renderer, Can't start video recording.");
            return;
        }
        Logger.info("LfMedia", "Start video recording");
        useSurfaceRecorder = ColorFormatUtils.supportsSurfaceRecording(context, videoConfig);
        Log.i("jdoe-test", "mIsSurfaceRecorder:" + useSurfaceRecorder);
        MetaDataBuilder.getInstance().put("base", "srf-sup", useSurfaceRecorder ? "1" : "0");

        // A DuetVideoRenderer's own provider takes precedence over one given to setPtsProvider.
        if (renderer instanceof DuetVideoRenderer) {
            ptsProvider = ((DuetVideoRenderer) renderer).getPtsProvider();
        } else {
            ptsProvider = externalPtsProvider;
        }

        // Created when none is set, so a provider from setPtsProvider or the renderer is used;
        // otherwise each start gets a new one for the current speed.
        if (null == ptsProvider) {
            ptsProvider = new SpeedPtsProvider(speed);
        }

        if (useSurfaceRecorder) {
            // The same speed reaches both the encoder and a generated SpeedPtsProvider.
            surfaceRecorder = new SurfaceVideoEncoder(videoConfig, speed);
            surfaceRecorder.setListener(encodeListener);
            surfaceRecorder.setPtsProvider(ptsProvider);
            renderer.setRecorder(surfaceRecorder);
        } else {
            videoRecorder = new VideoEncoder(videoConfig, speed);
            videoRecorder.setListener(encodeListener);
            videoRecorder.setPtsProvider(ptsProvider);
            renderer.setVideoRecorder(videoRecorder);
        }
    }

    public void stopRecording() {
        Logger.info("LfMedia", "Stop video recording");
        if (null != renderer) {
            // Both renderer slots are cleared whichever mode was used, and this happens before the
            // encoders are stopped.
            renderer.setRecorder(null);
            renderer.setVideoRecorder(null);
        }
        if (null != surfaceRecorder) {
            surfaceRecorder.stop();
            surfaceRecorder.setListener(null);
            surfaceRecorder.setPtsProvider(null);
            surfaceRecorder = null;
        }
        if (null != videoRecorder) {
            videoRecorder.stop();
            videoRecorder.setListener(null);
            videoRecorder.setPtsProvider(null);
            videoRecorder = null;
        }
    }

    public void pauseRecording() {
        Logger.info("LfMedia", "Pause video recording");
        if (null != surfaceRecorder) {
            surfaceRecorder.setPaused(true);
        }
        if (null != videoRecorder) {
            videoRecorder.setPaused(true);
        }
    }

    public void resumeRecording() {
        Logger.info("LfMedia", "Resume video recording");
        if (null != surfaceRecorder) {
            surfaceRecorder.setPaused(false);
        }
        if (null != videoRecorder) {
            videoRecorder.setPaused(false);
        }
    }

    public void setSpeed(float speed) {
        // Unlike AudioController, the value is only stored. A running encoder keeps the speed it
        // was built with until the next start.
        this.speed = speed;
    }

    public void setPtsProvider(IPtsProvider ptsProvider) {
        this.ptsProvider = ptsProvider;
        // ptsProvider is overwritten on the next start, so only externalPtsProvider carries this
        // value into later sessions.
        this.externalPtsProvider = ptsProvider;
    }
}
