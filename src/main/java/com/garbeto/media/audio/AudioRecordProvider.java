/*
 * Implements IAudioProvider over an AudioRecord. create() must come before start(). After stop()
 * releases and clears the recorder, read() returns 0 and getId() returns -1.
 */
package com.garbeto.media.audio;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.os.Build;

import com.garbeto.media.config.AudioConfig;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioRecordProvider implements IAudioProvider {
    private AudioRecord recorder;

    @Override
    public void create(AudioConfig audioParams) {
        recorder = AudioRecordFactory.createAudioRecord(audioParams);
    }

    @Override
    public void start() {
        try {
            recorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause(boolean isPause) {
        // Pausing stops recording without releasing the recorder, so resuming restarts the same
        // instance.
        if (recorder != null) {
            if (isPause) {
                recorder.stop();
            } else {
                recorder.startRecording();
            }
        }
    }

    @Override
    public int getId() {
        if (recorder != null) {
            return recorder.getAudioSessionId();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] audio, int offsetInBytes, int sizeInBytes) {
        if (recorder != null) {
            // Returns the recorder's byte count, which can be negative on error; the capture
            // thread only encodes positive counts.
            return recorder.read(audio, offsetInBytes, sizeInBytes);
        } else {
            return 0;
        }
    }
}
