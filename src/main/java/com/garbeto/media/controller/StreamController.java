/*
 * Coordinates a recording session across a video controller, an audio controller and an IProcessor
 * that receives their encoded output. The public start, stop, pause, resume and release calls post
 * messages to a private HandlerThread. There, a state machine (INIT, PREPARE, START, PAUSE)
 * decides whether each action runs, and listener notifications are posted back to the main looper.
 * The controller registers itself as both encode listeners, forwards every encoded buffer and
 * format change to the processor, and reports the first real audio frame and the first real video
 * frame once per session. release shuts everything down and must come last.
 */
package com.garbeto.media.controller;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garbeto.media.audio.OnAudioEncodeListener;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.processor.IProcessor;
import com.garbeto.media.video.OnVideoEncodeListener;

import java.nio.ByteBuffer;

public class StreamController implements Handler.Callback, OnAudioEncodeListener, OnVideoEncodeListener {

    /**
     * These flags decide which controllers each handler starts, stops, pauses or resumes, and they
     * are read when the handler runs. Changing them between start and stop can therefore leave a
     * started controller unstopped.
     */
    private boolean needVideo = true;
    private boolean needAudio = true;
    /**
     * The flags are set again on start and stop, and cleared once the first valid frame has been
     * announced.
     */
    private boolean videoFirstPending = true;
    private boolean audioFirstPending = true;
    private IProcessor processor;
    private IRecordListener recordListener;
    private HandlerThread streamThread;
    private Handler mainHandler;
    private Handler streamHandler;
    private VideoController videoController;
    private AudioController audioController;
    private State state = State.INIT;

    public StreamController(VideoController videoController, AudioController audioController) {
        this.audioController = audioController;
        this.videoController = videoController;
        // Both handlers use this object as their callback, and msg.what tells control requests
        // apart from notifications.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        streamThread = new HandlerThread("StreamThread");
        streamThread.start();
        streamHandler = new Handler(streamThread.getLooper(), this);
        // The state moves straight to PREPARE so a start is accepted right after construction. It
        // returns to INIT only through release.
        state = State.PREPARE;
    }

    public void setRecordListener(IRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setMediaEnabled(boolean video, boolean audio) {
        needVideo = video;
        needAudio = audio;
        // setProcessor does not push these flags, so call this after setProcessor if the processor
        // should receive them.
        if (null != processor) {
            processor.setNeedVideoAudio(needVideo, needAudio);
        }
    }

    // 1-5: control requests handled on the stream thread; 11-18: listener notifications on the main thread
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                handleStart();
                break;
            case 2:
                handleStop();
                break;
            case 3:
                handlePause();
                break;
            case 4:
                handleResume();
                break;
            case 5:
                handleRelease();
                break;
            case 11:
                if (recordListener != null) {
                    recordListener.onStart();
                }
                break;
            case 12:
                if (recordListener != null) {
                    recordListener.onStop();
                }
                break;
            case 13:
                if (recordListener != null) {
                    recordListener.onPause();
                }
                break;
            case 14:
                if (recordListener != null) {
                    recordListener.onResume();
                }
                break;
            case 15:
                if (recordListener != null) {
                    recordListener.onFirstAudio();
                }
                break;
            case 16:
                if (recordListener != null) {
                    recordListener.onFirstVideo();
                }
                break;
            case 17:
                if (recordListener != null) {
                    recordListener.onAudioFormat();
                }
                break;
            case 18:
                if (recordListener != null) {
                    recordListener.onVideoFormat();
                }
                break;
        }
        // Returning false lets Handler.handleMessage run as well. A plain Handler does nothing
        // there.
        return false;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        videoController.setVideoConfig(videoConfig);
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        audioController.setAudioConfig(audioConfig);
    }

    public void setProcessor(IProcessor processor) {
        this.processor = processor;
    }

    public void startRecording() {
        if (null != streamHandler) {
            // The call is asynchronous and returns before the start happens. After release,
            // streamHandler is null and the call does nothing.
            streamHandler.obtainMessage(1).sendToTarget();
        }
    }

    private void handleStart() {
        // A start is accepted only from PREPARE, so a second start while recording is ignored. It
        // is also ignored when no processor is set, and then no onStart is sent.
        if (state != State.PREPARE) {
            return;
        }
        if (null == processor) {
            return;
        }
        videoFirstPending = true;
        audioFirstPending = true;
        // The processor starts before either controller so it is running before any encoded data
        // can arrive.
        processor.start();
        // The listeners must be set before the controllers start, because
        // VideoController.startRecording returns without recording when it has no listener.
        videoController.setEncodeListener(this);
        audioController.setEncodeListener(this);
        if (needAudio) {
            audioController.startRecording();
        }
        if (needVideo) {
            videoController.startRecording();
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(11).sendToTarget();
        }
        state = State.START;
    }

    public void stopRecording() {
        if (null != streamHandler) {
            streamHandler.obtainMessage(2).sendToTarget();
        }
    }

    private void handleStop() {
        // A stop is accepted from START or PAUSE. Teardown runs video first, then audio, then the
        // processor, which is roughly the reverse of the start order.
        if (state != State.START && state != State.PAUSE) {
            return;
        }
        if (needVideo) {
            videoController.stopRecording();
        }
        if (needAudio) {
            audioController.stopRecording();
        }
        if (null != processor) {
            processor.stop();
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(12).sendToTarget();
        }
        //Prepare next data callback
        audioFirstPending = true;
        videoFirstPending = true;
        state = State.PREPARE;
    }

    private void handlePause() {
        // A pause is accepted only while recording. A resume is accepted only from PAUSE.
        if (state != State.START) {
            return;
        }
        if (needAudio) {
            audioController.pauseRecording();
        }
        if (needVideo) {
            videoController.pauseRecording();
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(13).sendToTarget();
        }
        state = State.PAUSE;
    }

    private void handleResume() {
        if (state != State.PAUSE) {
            return;
        }
        if (needAudio) {
            audioController.resumeRecording();
        }
        if (needVideo) {
            videoController.resumeRecording();
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(14).sendToTarget();
        }
        state = State.START;
    }

    public void release() {
        if (null != streamHandler) {
            streamHandler.obtainMessage(5).sendToTarget();
        }
    }

    private void handleRelease() {
        // handleStop applies its own state check, so from PREPARE it does nothing.
        handleStop();
        if (null != streamHandler) {
            // This discards queued control messages. Clearing mainHandler also drops notifications
            // still waiting there, including an onStop just posted by handleStop if it has not run
            // yet.
            streamHandler.removeCallbacksAndMessages(null);
            streamHandler = null;
        }
        if (null != mainHandler) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (null != streamThread) {
            // Once the thread quits and the handlers are null, every public control call does
            // nothing, so this instance cannot record again.
            streamThread.quit();
            streamThread = null;
        }
        state = State.INIT;
    }

    /**
     * This runs on the caller's thread rather than through streamHandler, so it takes effect even
     * before a pending start or stop is handled.
     */
    public void setSpeed(float speed) {
        if (needAudio) {
            audioController.setSpeed(speed);
        }
        if (needVideo) {
            videoController.setSpeed(speed);
        }
    }

    @Override
    public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // Every buffer goes to the processor, including empty and codec-config buffers. Only the
        // first valid buffer triggers the onFirstAudio message.
        if (null != processor) {
            processor.onAudioData(bb, bi);
        }
        //First valid callback
        if (isValidFrame(bi) && audioFirstPending) {
            if (null != mainHandler) {
                mainHandler.obtainMessage(15).sendToTarget();
                // The flag is cleared only when a message was actually posted. After release it
                // stays true.
                audioFirstPending = false;
            }
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat mediaFormat) {
        Logger.debug("LfMedia", "Audio format change");
        if (null != processor) {
            processor.onAudioFormatChange(mediaFormat);
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(17).sendToTarget();
        }
    }

    @Override
    public void onVideoEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (null != processor) {
            processor.onVideoData(bb, bi);
        }
        //First valid callback
        if (isValidFrame(bi) && videoFirstPending) {
            if (null != mainHandler) {
                mainHandler.obtainMessage(16).sendToTarget();
                videoFirstPending = false;
            }
        }
    }

    /**
     * A buffer counts as valid only when it has data and is not codec configuration. For example,
     * size 0 gives false, and a non-empty buffer with BUFFER_FLAG_CODEC_CONFIG set also gives
     * false.
     */
    private boolean isValidFrame(MediaCodec.BufferInfo bi) {
        if (bi.size == 0) {
            return false;
        }
        return (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
    }

    @Override
    public void onVideoFormatChange(MediaFormat mediaFormat) {
        Logger.debug("LfMedia", "Video format change");
        if (null != processor) {
            processor.onVideoFormatChange(mediaFormat);
        }
        if (null != mainHandler) {
            mainHandler.obtainMessage(18).sendToTarget();
        }
    }

    private enum State {
        INIT,
        PREPARE,
        START,
        PAUSE,
    }
}
