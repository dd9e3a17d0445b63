/*
 * Plays PCM audio through one android.media.AudioTrack. Every method except getPlayState
 * synchronizes on this object, so writes, control calls and position queries from different
 * threads take turns. Until init runs, or after release, each call does nothing and returns 0, or
 * reports a stopped state from getPlayState. Calling init again stops and releases the current
 * track before it builds a new one.
 */
package com.garbeto.media.video;

import android.media.AudioTrack;

public class AudioTrackPlayer {

    /**
     * Null before init and after release, which is why every method checks it first.
     */
    private AudioTrack track;

    public synchronized void init(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
                                  int bufferSizeInBytes, int mode) {
        // The old track is stopped and released before it is replaced, so its native audio
        // resources are freed rather than left behind.
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    public synchronized void setVolume(float left, float right) {
        if (track != null) {
            track.setStereoVolume(left, right);
        }
    }

    public synchronized int getPlaybackPosition() {
        if (track != null) {
            // The value is the playback head position that AudioTrack reports; 0 means no track
            // exists.
            return track.getPlaybackHeadPosition();
        }
        return 0;
    }

    public synchronized int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (track != null) {
            // Passes on AudioTrack.write's result, which is the number of bytes written or a
            // negative error code; 0 here means no track exists.
            return track.write(audioData, offsetInBytes, sizeInBytes);
        }
        return 0;
    }

    public synchronized void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    public synchronized void stop() {
        if (track != null) {
            // The call is forwarded only when the track reached STATE_INITIALIZED, because
            // AudioTrack throws IllegalStateException for stop, play or pause on an uninitialized
            // track.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.stop();
            }
        }
    }

    public synchronized void play() {
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.play();
            }
        }
    }

    public synchronized void pause() {
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.pause();
            }
        }
    }

    public synchronized void flush() {
        if (track != null) {
            track.flush();
        }
    }

    public int getPlayState() {
        if (track != null) {
            return track.getPlayState();
        }
        return AudioTrack.PLAYSTATE_STOPPED;
    }
}
