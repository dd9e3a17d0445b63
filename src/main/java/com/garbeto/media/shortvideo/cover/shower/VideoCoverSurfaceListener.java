/*
 * Called with a Surface once it exists, so frames can be decoded into it.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.view.Surface;

/**
 * Gives the decoder the surface that feeds the cover renderer's texture.
 */
public interface VideoCoverSurfaceListener {
    void OnSurfaceCreated(Surface surface);
}
