/*
 * Callbacks from an audio encoder's output thread: the encoded format, each encoded buffer with
 * its BufferInfo, and one final call saying whether encoding was cut short.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Encoded audio from an audio encoder, on its output thread.
 */
public interface EncodeListener {
    void onAudioEncode(ByteBuffer audioData, MediaCodec.BufferInfo info);

    void onAudioFormatChange(MediaFormat mediaFormat);

    /**
     * interrupted is true when encoding was stopped before the end of its input.
     */
    void onEncodeFinished(boolean interrupted);
}
