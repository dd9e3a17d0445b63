/*
 * Wraps a MediaCodec audio encoder that is driven synchronously: each encode() call submits one
 * chunk of bytes, then drains whatever output is ready and passes it to the listener. startCodec()
 * must run before encode(). encode() and release() share the object's lock, so the codec cannot be
 * released in the middle of an encode.
 */
package com.garbeto.media.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.mediacodec.MediaCodecFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioEncoder {
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private OnAudioEncodeListener listener;
    private AudioConfig audioParams;

    public AudioEncoder(AudioConfig audioParams) {
        this.audioParams = audioParams;
    }

    public void setListener(OnAudioEncodeListener listener) {
        this.listener = listener;
    }

    /**
     * If codec creation fails the exception is only printed and codec stays null, so later
     * encode() calls return at once.
     */
    void startCodec() {
        try {
            codec = MediaCodecFactory.createAudioCodec(audioParams);
            codec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    synchronized void encode(byte[] input, int inputOffset, int inputSize, long presentationTimeUs) {
        if (codec == null) {
            return;
        }
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        // Waits up to 12,000 µs for a free input buffer; if none frees, this chunk is not queued,
        // but ready output is still drained below.
        int inputBufferIndex = codec.dequeueInputBuffer(12000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(input, inputOffset, inputSize);
            codec.queueInputBuffer(inputBufferIndex, 0, inputSize, presentationTimeUs, 0);
        }
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        // A format change is only reported from this first dequeue, and its negative index also
        // skips the drain loop for this call.
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat mediaFormat = codec.getOutputFormat();
            if (listener != null) {
                listener.onAudioFormatChange(mediaFormat);
            }
        }
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            if (listener != null) {
                listener.onAudioEncode(outputBuffer, bufferInfo);
            }
            codec.releaseOutputBuffer(outputBufferIndex, false);
            // Later dequeues use a zero timeout, so the loop empties ready output without
            // blocking.
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }
}
