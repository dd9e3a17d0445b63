/*
 * Receives the encoded audio and video of a recording. The caller says which tracks exist, passes
 * each track's MediaFormat and its samples as ByteBuffer with MediaCodec.BufferInfo, and drives
 * start, pause, resume, stop and release.
 */
package com.garbeto.media.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes the encoded audio and video of a recording, for example to mux them into a file.
 */
public interface IProcessor {
    void setNeedVideoAudio(boolean needVideo, boolean needAudio);

    void start();

    void stop();

    void pause();

    void resume();

    void release();

    void onAudioFormatChange(MediaFormat format);

    void onVideoFormatChange(MediaFormat format);

    void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi);

    void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi);
}
