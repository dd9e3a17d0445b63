/*
 * Chooses encoder width, height and bitrate from fixed tables keyed by the shorter preview side,
 * using a square table for duet mode.
 */
package com.garbeto.media.codec;

import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.facade.record.RenderMode;

/**
 * 根据模式和预览尺寸选择编码的宽高和码率
 */
public class ResolutionPresets {
    /**
     * Rows are {largest short side, width, height, bitrate}, checked in order; the limit is
     * inclusive, so a 720x1280 default-mode preview gets 480x864 at 3000.
     */
    private static int[][] duetPresets = {
            {480, 544, 544, 2500},
            {720, 720, 720, 3000},
            {Integer.MAX_VALUE, 960, 960, 3500}
    };
    private static int[][] defaultPresets = {
            {480, 368, 640, 2500},
            {720, 480, 864, 3000},
            {Integer.MAX_VALUE, 544, 960, 3000}
    };

    public static VideoConfig buildPresetVideoConfig(int previewWidth, int previewHeight, RenderMode mode) {
        int[][] presets = defaultPresets;
        if (mode == RenderMode.DUET) {
            presets = duetPresets;
        }
        final VideoConfig.VideoConfigBuilder builder = new VideoConfig.VideoConfigBuilder();
        // The shorter preview side. For example, a 1080x1920 preview in
        // default mode picks 544x960 at 3000.
        final int shortSide = Math.min(previewWidth, previewHeight);
        for (int i = 0; i < presets.length; i++) {
            if (shortSide <= presets[i][0]) {
                final int width = presets[i][1];
                final int height = presets[i][2];
                final int bitrate = presets[i][3];
                return builder
                        .setSize(width, height)
                        .setBitrate(bitrate)
                        .build();
            }
        }
        // Each table ends with Integer.MAX_VALUE, so with these tables the loop always returns
        // first.
        return null;
    }
}
