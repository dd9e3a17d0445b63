/*
 * One AudioTrack is created lazily by start and kept until release. write, stop and release all
 * act on it under the object's lock. The sample rate is read only when a track is created, so a
 * change takes effect at the next creation.
 */
package com.uc.falcon.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16 bit PCM through a streaming AudioTrack. Set the sample rate and channel config before
 * start; a channel change while playing reopens the track.
 */
public class PcmPlayer {

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Null before the first start and after release.
     */
    private AudioTrack track;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void setChannelConfig(int channelConfig) {
        if (this.channelConfig == channelConfig) {
            return;
        }
        this.channelConfig = channelConfig;
        // An AudioTrack's channel config is fixed when it is built, so an open track is released
        // and built again.
        if (track != null) {
            release();
            start();
        }
    }

    public synchronized void start() {
        if (track == null) {
            // getMinBufferSize can return a negative error code; the max below keeps the buffer at
            // least 4096 bytes.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
        }
        // Called on every start, so start after stop resumes the same track.
        track.play();
    }

    /**
     * Blocks until the track has taken the data. Writes before start or after release are
     * dropped.
     */
    public synchronized void write(byte[] data, int offset, int length) {
        if (track != null) {
            track.write(data, offset, length);
        }
    }

    public synchronized void stop() {
        if (track != null) {
            track.stop();
        }
    }

    public synchronized void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
