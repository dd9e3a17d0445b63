/*
 * Declares only a listener for resampled PCM bytes with buffer info, plus a finish signal.
 */
package com.garbeto.media.shortvideo.transcode;

import android.media.MediaCodec;

public class AudioResample {

    public interface OnAudioResampleListener {

        void onResample(byte[] bytes, MediaCodec.BufferInfo bufferInfo);

        void onResampleFinish();

    }

}
