/*
 * Callback pair for decoded voice audio: format changes, then timestamped PCM chunks.
 */
package com.garbeto.media.facade.music;

public interface IVoiceStreamProvider {
    void voiceInfoChanged(int sampleRate, int sampleFormat, int channel);

    void voice(byte[] data, long timeUs);
}
