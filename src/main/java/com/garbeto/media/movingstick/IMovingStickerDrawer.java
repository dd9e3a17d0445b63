package com.garbeto.media.movingstick;

import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.video.DoubleFramebuffer;

/**
 * A moving sticker that can draw itself over video frames.
 */
public interface IMovingStickerDrawer extends IMovingSticker {
    /**
     * An independent copy, for a transcode running beside the player.
     */
    IMovingStickerDrawer copy();

    /**
     * Draws the stickers visible at ptsUs over texture into framebuffer and returns the texture
     * holding the result. Needs the GL context current.
     */
    int glProcessToFbo(DoubleFramebuffer framebuffer, int texture, long ptsUs);

    /**
     * Forgets playback state, for example after a seek.
     */
    void reset();

    void glCleanResource();
}
