/*
 * Turns decoder output into an encoded file: decoded PCM is forwarded to an AudioEncoder, and each
 * encoded frame is written with a 7-byte header to a buffered file stream. When the encoder
 * finishes, the outcome is posted to the listener on the handler thread and the extractor and
 * streams are closed.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.codec.WeakRunnableHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioTranscoder implements DecodeListener, EncodeListener {

    private MediaExtractor extractor;
    private AudioEncoder encoder;

    private FileOutputStream outputStream;
    private BufferedOutputStream bufferedStream;

    private int channelCount;
    private int sampleRate;

    private WeakRunnableHandler mainHandler;

    private byte[] encodedBuffer;
    private byte[] adtsHeader;

    private AudioTranscodeListener listener;

    private boolean running;

    @Override
    public void onAudioDecode(ByteBuffer audioData, MediaCodec.BufferInfo info) {
        // The encoder splits oversized buffers, and its unbounded queue takes each piece without
        // waiting.
        encoder.enqueueInput(audioData, info);
    }

    @Override
    public void onDecodeFinished(boolean endOfStream) {
        // Blocks this thread until both encoder threads end; onEncodeFinished runs on the
        // encoder's output thread before this returns.
        encoder.finish(endOfStream);
    }

    @Override
    public void onAudioFormatChanged(MediaFormat mediaFormat) {

    }

    @Override
    public void onAudioEncode(ByteBuffer audioData, MediaCodec.BufferInfo info) {
        // Empty output, such as a bare end-of-stream buffer, writes nothing.
        if (info.size == 0) {
            return;
        }
        audioData.position(info.offset);
        audioData.limit(info.offset + info.size);

        if (encodedBuffer == null || encodedBuffer.length != info.size) {
            encodedBuffer = new byte[info.size];
        }
        audioData.get(encodedBuffer);

        // Refilled per frame because it carries the frame size.
        MediaUtils.fillAdtsHeader(adtsHeader, sampleRate, channelCount, info.size);
        try {
            bufferedStream.write(adtsHeader, 0, adtsHeader.length);
            bufferedStream.write(encodedBuffer, 0, encodedBuffer.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat mediaFormat) {

    }

    @Override
    public void onEncodeFinished(boolean interrupted) {
        // The flag is the endOfStream value given to onDecodeFinished, passed on by
        // AudioEncoder.finish; true is reported as onInterrupted.
        if (interrupted) {
            notifyInterrupted();
        } else {
            notifyFinished();
        }
        // Listeners are only posted, so release runs here on the encoder thread without waiting
        // for them.
        release();
        running = false;
    }

    private void release() {
        extractor.release();
        if (bufferedStream != null) {
            try {
                bufferedStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyInterrupted() {
        Logger.log("AudioTranscoder", "Interrupted.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        });
    }

    private void notifyFinished() {
        Logger.log("AudioTranscoder", "Finished.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    public interface AudioTranscodeListener {

        void onFinished();

        void onInterrupted();
    }
}
