/*
 * Immutable encoder settings made through VideoConfigBuilder. The builder starts from fixed
 * defaults, callers override the size, bitrate or key-frame interval, and build copies the
 * builder's current values into final fields.
 */
package com.garbeto.media.config;

/**
 * Encode settings of a recorded or transcoded video. bitrate is in kbps and iFrameInterval in
 * seconds.
 */
public class VideoConfig {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int frameRate;
    public final int iFrameInterval;

    /**
     * Copies values instead of keeping the builder, so changing the builder after build leaves
     * this config unchanged.
     */
    private VideoConfig(VideoConfigBuilder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.bitrate = builder.bitrate;
        this.frameRate = builder.frameRate;
        this.iFrameInterval = builder.iFrameInterval;
    }

    /**
     * 544x960 at 3000 kbps, 24 fps, a key frame every second.
     */
    public static VideoConfig createDefault() {
        return new VideoConfigBuilder().build();
    }

    public static class VideoConfigBuilder {
        private int width = 544;
        private int height = 960;
        private int bitrate = 3000;
        /**
         * No setter changes this, so every config is built with 24 fps.
         */
        private int frameRate = 24;
        private int iFrameInterval = 1;

        /**
         * Width and height are set together and stored as given, with no range check.
         */
        public VideoConfigBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public VideoConfigBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoConfigBuilder setIFrameInterval(int iFrameInterval) {
            this.iFrameInterval = iFrameInterval;
            return this;
        }

        public VideoConfig build() {
            return new VideoConfig(this);
        }
    }
}
