/*
 * Runs one AudioCaptureThread per recording session. The controller keeps pitch, speed, mute,
 * config, provider and listener between sessions and pushes them into each new thread when
 * recording starts. Pause, resume and stop forward to the current thread. When no provider is set,
 * the first start falls back to an AudioRecordProvider, and that provider is kept for later
 * sessions.
 */
package com.garbeto.media.controller;

import com.garbeto.media.audio.AudioCaptureThread;
import com.garbeto.media.audio.AudioRecordProvider;
import com.garbeto.media.audio.IAudioProvider;
import com.garbeto.media.audio.OnAudioEncodeListener;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.codec.Logger;

public class AudioController {

    /**
     * These values outlive any one thread and are copied into each new capture thread in
     * startRecording.
     */
    private float pitch = 1.0f;
    private float speed = 1.0f;
    private boolean muted;
    private AudioCaptureThread audioRecorder;
    private AudioConfig audioConfig = AudioConfig.createDefault();

    private IAudioProvider audioProvider;
    private OnAudioEncodeListener encodeListener;

    public AudioController() {
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setAudioProvider(IAudioProvider audioProvider) {
        this.audioProvider = audioProvider;
    }

    public void setEncodeListener(OnAudioEncodeListener encodeListener) {
        this.encodeListener = encodeListener;
    }

    public void startRecording() {
        Logger.info("LfMedia", "Audio Recording start");
        if (null == audioProvider) {
            audioProvider = new AudioRecordProvider();
        }
        // Each call creates a new thread. stopRecording releases only the one held here.
        audioRecorder = new AudioCaptureThread(audioProvider, audioConfig);
        audioRecorder.setOnAudioEncodeListener(encodeListener);
        audioRecorder.start();
        // Pitch, mute and speed are applied after start(), so they go to a thread that is already
        // running.
        audioRecorder.setPitch(pitch);
        audioRecorder.setMuted(muted);
        audioRecorder.setSpeed(speed);
    }

    public void stopRecording() {
        Logger.info("LfMedia", "Audio Recording stop");
        if (null != audioRecorder) {
            // The listener is detached before release so this thread's encoded output no longer
            // reaches the caller.
            audioRecorder.setOnAudioEncodeListener(null);
            audioRecorder.release();
        }
    }

    public void pauseRecording() {
        Logger.info("LfMedia", "Audio Recording pause");
        if (null != audioRecorder) {
            audioRecorder.setPaused(true);
        }
    }

    public void resumeRecording() {
        Logger.info("LfMedia", "Audio Recording resume");
        if (null != audioRecorder) {
            audioRecorder.setPaused(false);
        }
    }

    public void setSpeed(float speed) {
        // The value is stored for the next session and also sent to the running thread, if there
        // is one.
        this.speed = speed;
        if (null != audioRecorder) {
            audioRecorder.setSpeed(speed);
        }
    }
}
