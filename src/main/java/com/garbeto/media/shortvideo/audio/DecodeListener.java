/*
 * Callbacks from a decoding thread: format changes, each decoded PCM buffer with its BufferInfo,
 * and a final call. In AudioDecoder the buffer returns to the codec as soon as onAudioDecode
 * returns.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Decoded PCM from an audio decoder, on its decoding thread.
 */
public interface DecodeListener {
    void onAudioDecode(ByteBuffer audioData, MediaCodec.BufferInfo info);

    void onAudioFormatChanged(MediaFormat mediaFormat);

    /**
     * endOfStream is true when the input ran out, false when decoding was stopped.
     */
    void onDecodeFinished(boolean endOfStream);
}
