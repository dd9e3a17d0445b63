/*
 * Source of audio bytes with a create, start, read, pause and stop lifecycle, configured by
 * AudioConfig.
 */
package com.garbeto.media.audio;

import com.garbeto.media.config.AudioConfig;

public interface IAudioProvider {

    void create(AudioConfig audioParams);

    void start();

    void stop();

    void pause(boolean isPause);

    int getId();

    int read(byte[] audio, int offsetInBytes, int sizeInBytes);
}
