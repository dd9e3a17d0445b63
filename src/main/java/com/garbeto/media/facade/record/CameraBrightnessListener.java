/*
 * Single callback that receives each new preview brightness value.
 */
package com.garbeto.media.facade.record;

/**
 * Average luma of the preview, 0 to 255.
 */
public interface CameraBrightnessListener {
    void onBrightnessChange(int brightness);
}
