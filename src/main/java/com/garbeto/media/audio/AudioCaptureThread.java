/*
 * Runs a capture loop on its own thread that reads audio from an IAudioProvider, zeroes it when
 * muted, stamps it with a speed-scaled time and hands it to an AudioEncoder, going through
 * SoundTouch first whenever speed or pitch is not 1. The constructor creates and starts both the
 * provider and the encoder, so everything is ready before start(). Other threads change pause,
 * mute, speed and pitch while run() loops. release() ends the loop and waits for it before freeing
 * SoundTouch, the encoder and the provider.
 */
package com.garbeto.media.audio;

import android.media.AudioFormat;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.shortvideo.audio.SoundTouch;

import java.util.Arrays;

public class AudioCaptureThread extends Thread {

    private float speed = 1.0f;
    private float pitch = 1.0f;
    private int bufferSize;
    private byte[] buffer;

    private IAudioProvider audioProvider;
    private AudioEncoder audioEncoder;
    private SoundTouch soundTouch;

    /**
     * These flags are written by other threads and read on every loop pass, hence volatile.
     */
    private volatile boolean stopped;
    private volatile boolean paused;
    private volatile boolean muted;

    private long firstTimestamp;

    public AudioCaptureThread(IAudioProvider audioProvider, AudioConfig audioParams) {
        this.audioProvider = audioProvider;
        audioProvider.create(audioParams);
        audioProvider.start();

        bufferSize = AudioRecordFactory.getMinBufferSize(audioParams);
        buffer = new byte[bufferSize];
        audioEncoder = new AudioEncoder(audioParams);
        audioEncoder.startCodec();
        int channel = audioParams.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        soundTouch = new SoundTouch(1, channel, audioParams.sampleRate, 2, 1.0f, 1f);
        soundTouch.init();
    }

    public void setOnAudioEncodeListener(OnAudioEncodeListener listener) {
        if (audioEncoder != null) {
            audioEncoder.setListener(listener);
        }
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        if (soundTouch != null) {
            soundTouch.setPitch(pitch);
        }
    }

    public void release() {
        // Stopping and joining first means run() no longer touches SoundTouch or the encoder when
        // they are freed below; if the thread never started, join returns at once.
        stopped = true;
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (soundTouch != null) {
            soundTouch.clear();
            soundTouch.release();
            soundTouch = null;
        }

        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        firstTimestamp = 0;
        audioProvider.stop();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSpeed(float speed) {
        // Zero, negative or near-zero speeds fall back to 1.0, so run() never divides by zero.
        if (speed <= 0.00001) {
            speed = 1.0f;
        }
        this.speed = speed;
        if (soundTouch != null) {
            Logger.log("LfMedia", "SoundTouch speed: " + speed);
            soundTouch.setSpeed(this.speed);
        }
    }

    @Override
    public void run() {
        while (true) {
            if (stopped) {
                break;
            }
            // Polls the pause flag once a second instead of reading; a stop request also ends this
            // wait.
            while (paused && !stopped) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int size = audioProvider.read(buffer, 0, bufferSize);
            if (size > 0) {
                // The whole buffer is zeroed, so muted audio still reaches the encoder as silence
                // and time keeps advancing.
                if (muted) {
                    Arrays.fill(buffer, (byte) 0);
                }
                long presentationTimeUs1 = System.nanoTime() / 1000L;
                if (firstTimestamp == 0) {
                    firstTimestamp = presentationTimeUs1;
                }
                // Stretch timestamps relative to the first frame according to the playback speed
                long presentationTimeUs2 = (long) ((presentationTimeUs1 - firstTimestamp) / speed) + firstTimestamp;
                // Example: at speed 2.0 with firstTimestamp 1,000,000 µs, a read at 3,000,000 µs
                // gets (2,000,000 / 2) + 1,000,000 = 2,000,000 µs.
                if (audioEncoder != null) {
                    // With neutral speed and pitch the raw bytes go straight to the encoder;
                    // otherwise SoundTouch output is drained until receiveBytes returns 0, and
                    // each chunk is encoded with this read's timestamp.
                    if (speed == 1.0f && pitch == 1.0f) {
                        audioEncoder.encode(buffer, 0, size, presentationTimeUs2);
                    } else {
                        soundTouch.putBytes(buffer, size);
                        int nSamples = soundTouch.receiveBytes(buffer);
                        int i = nSamples;
                        while (i > 0) {
                            audioEncoder.encode(buffer, 0, nSamples, presentationTimeUs2);
                            nSamples = soundTouch.receiveBytes(buffer);
                            i = nSamples;
                        }
                    }
                }
            }
        }
    }
}
