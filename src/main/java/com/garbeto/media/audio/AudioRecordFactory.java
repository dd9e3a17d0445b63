/*
 * Builds AudioRecord instances from an AudioConfig, giving each the platform's minimum buffer size
 * for its sample rate, channels and format, the same size the capture thread reads.
 */
package com.garbeto.media.audio;

import android.media.AudioRecord;

import com.garbeto.media.config.AudioConfig;

public class AudioRecordFactory {

    public static int getMinBufferSize(AudioConfig audioParams) {
        return AudioRecord.getMinBufferSize(audioParams.sampleRate, audioParams.channelConfig, audioParams.audioFormat);
    }

    public static AudioRecord createAudioRecord(AudioConfig audioParams) {
        return new AudioRecord(audioParams.audioSource, audioParams.sampleRate, audioParams.channelConfig,
                audioParams.audioFormat, getMinBufferSize(audioParams));
    }

}
