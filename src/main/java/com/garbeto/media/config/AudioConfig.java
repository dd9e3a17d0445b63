/*
 * Immutable capture and encode settings built through AudioConfigBuilder. Each field is copied
 * from the builder once in the private constructor, so changing the builder later does not affect
 * a config that was already built. Only the sample rate, the channel layout and the bitrate can be
 * changed.
 */
package com.garbeto.media.config;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Capture and AAC encode settings. bitrate is in kbps.
 */
public class AudioConfig {
    public final int audioSource;
    public final int sampleRate;
    public final int channelConfig;
    public final int audioFormat;
    public final int bitrate;

    private AudioConfig(AudioConfigBuilder builder) {
        this.audioSource = builder.audioSource;
        this.sampleRate = builder.sampleRate;
        this.channelConfig = builder.channelConfig;
        this.audioFormat = builder.audioFormat;
        this.bitrate = builder.bitrate;
    }

    /**
     * Microphone, 44.1 kHz mono 16-bit PCM, 64 kbps AAC.
     */
    public static AudioConfig createDefault() {
        return new AudioConfigBuilder().build();
    }

    /**
     * There are no setters for audioSource and audioFormat, so every config uses the microphone
     * and 16-bit PCM. The defaults here are the ones createDefault relies on.
     */
    public static class AudioConfigBuilder {
        private int audioSource = MediaRecorder.AudioSource.MIC;
        private int sampleRate = 44100;
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int bitrate = 64;

        public AudioConfigBuilder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioConfigBuilder setChannelConfig(int channelConfig) {
            this.channelConfig = channelConfig;
            return this;
        }

        public AudioConfigBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Each call makes a new config from the current builder values, so one builder can produce
         * several configs.
         */
        public AudioConfig build() {
            return new AudioConfig(this);
        }
    }
}
