/*
 * Callback receiving an audio config; MusicAudioProvider calls it before creating its source.
 */
package com.garbeto.media.facade.music;

import com.garbeto.media.config.AudioConfig;

public interface OnAudioConfigListener {
    void onAudioConfig(AudioConfig audioConfig);
}
