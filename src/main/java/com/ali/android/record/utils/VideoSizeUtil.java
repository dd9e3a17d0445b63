/*
 * Chooses the recording width, height and bitrate from the device's real screen size, in four
 * tiers. Bitrates come from one of two strategies, chosen by a static flag on each getVideoSize
 * call: the default one reads a separate runtime value per tier, and the fixed one returns a
 * single static value for every tier. As a result, setUseFixedBitrate and setFixedBitrate affect
 * only sizes requested afterwards.
 */
package com.ali.android.record.utils;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ScreenUtils;

public class VideoSizeUtil {

    private static boolean useFixedBitrate;

    public static VideoSize getVideoSize() {
        final int windowRealWidth = ScreenUtils.getRealWidth();
        final int windowRealHeight = ScreenUtils.getRealHeight();

        VideoSize size;
        IBitrateStrategy strategy = useFixedBitrate ? new FixedBitrateStrategy() : new DefaultBitrateStrategy();

        // Both dimensions must reach a tier's threshold. A 720x1200 screen fails the second tier
        // because 1200 < 1280, so it gets 480x864 with the low bitrate; a 1080x1920 screen gets
        // 720x1280 with the high one.
        if (windowRealWidth >= 1080 && windowRealHeight >= 1920) {
            size = new VideoSize(720, 1280, strategy.highBitrate());
        } else if (windowRealWidth >= 720 && windowRealHeight >= 1280) {
            size = new VideoSize(540, 960, strategy.normalBitrate());
        } else if (windowRealWidth >= 480 && windowRealHeight >= 864) {
            size = new VideoSize(480, 864, strategy.lowBitrate());
        } else {
            size = new VideoSize(368, 640, strategy.undefinedBitrate());
        }
        return size;
    }

    public static void setUseFixedBitrate(boolean use) {
        useFixedBitrate = use;
    }

    public static boolean isUseFixedBitrate() {
        return useFixedBitrate;
    }

    /**
     * Values of 2000 or less are ignored, leaving the previous fixed value in place; the initial
     * value is 5000.
     */
    public static void setFixedBitrate(int bps) {
        if (bps > 2000) {
            FixedBitrateStrategy.bitrate = bps;
        }
    }

    public static int getFixedBitrate() {
        return FixedBitrateStrategy.bitrate;
    }

    private interface IBitrateStrategy {
        int highBitrate();
        int lowBitrate();
        int normalBitrate();
        int undefinedBitrate();
    }

    /**
     * Each tier reads its own key, passing 5000, 4000, 3000 and 2500 for high, normal, low and
     * undefined.
     */
    private static class DefaultBitrateStrategy implements IBitrateStrategy {

        @Override
        public int highBitrate() {
            return RunTime.getInt("rec_high_bitrate", 5000);
        }

        @Override
        public int lowBitrate() {
            return RunTime.getInt("rec_low_bitrate", 3000);
        }

        @Override
        public int normalBitrate() {
            return RunTime.getInt("rec_normal_bitrate", 4000);
        }

        @Override
        public int undefinedBitrate() {
            return RunTime.getInt("rec_undefined_bitrate", 2500);
        }
    }

    private static class FixedBitrateStrategy implements IBitrateStrategy {

        private static int bitrate = 5000;

        @Override
        public int highBitrate() {
            return bitrate;
        }

        @Override
        public int lowBitrate() {
            return bitrate;
        }

        @Override
        public int normalBitrate() {
            return bitrate;
        }

        @Override
        public int undefinedBitrate() {
            return bitrate;
        }
    }

    public static class VideoSize {
        private int width;
        private int height;

        private int bitrate;

        private VideoSize(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getBitrate() {
            return bitrate;
        }

        @Override
        public String toString() {
            // Height comes first, so a 720x1280 size with bitrate 5000 prints "1280,720,
            // bps:5000".
            return height + "," + width + ", bps:" + bitrate;
        }
    }
}
