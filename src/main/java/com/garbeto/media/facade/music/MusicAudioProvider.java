/*
 * Audio provider that forwards every IAudioProvider call to one delegate, a recorder-backed
 * source, and hands incoming voice data and voice format changes to a separate sticker provider.
 * The optional config listener is told about the config before the delegate is created with it, so
 * it sees the same settings the source uses.
 */
package com.garbeto.media.facade.music;

import com.garbeto.media.audio.AudioRecordProvider;
import com.garbeto.media.audio.IAudioProvider;
import com.garbeto.media.config.AudioConfig;

public class MusicAudioProvider implements IAudioProvider, IVoiceStreamProvider {
    private OnAudioConfigListener listener;
    private AudioRecordProvider audioSource = new AudioRecordProvider();
    private StickerAudioProvider voiceStream = new StickerAudioProvider();
    /**
     * Lifecycle and read calls all go through this field; it starts as the recorder source and
     * this class never reassigns it.
     */
    private IAudioProvider provider = audioSource;

    public void setListener(OnAudioConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void create(AudioConfig audioConfig) {
        // The listener is optional; when set, it runs before the source is created.
        if (listener != null) {
            listener.onAudioConfig(audioConfig);
        }
        provider.create(audioConfig);
    }

    @Override
    public void start() {
        provider.start();
    }

    @Override
    public void stop() {
        provider.stop();
    }

    @Override
    public void pause(boolean pause) {
        provider.pause(pause);
    }

    @Override
    public int getId() {
        return provider.getId();
    }

    @Override
    public int read(byte[] buffer, int offset, int size) {
        return provider.read(buffer, offset, size);
    }

    /**
     * Voice calls skip the delegate and go straight to the sticker provider.
     */
    @Override
    public void voiceInfoChanged(int sampleRate, int sampleFormal, int nb_channels) {
        voiceStream.voiceInfoChanged(sampleRate, sampleFormal, nb_channels);
    }

    @Override
    public void voice(byte[] data, long timeUs) {
        voiceStream.voice(data, timeUs);
    }
}
