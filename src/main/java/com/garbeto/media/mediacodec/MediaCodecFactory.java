/*
 * Builds AAC encoders that are configured but not started. The caller owns each codec and must
 * start it and later release it.
 */
package com.garbeto.media.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.config.AudioConfig;

import java.io.IOException;

public class MediaCodecFactory {

    /**
     * An AAC encoder configured for config, not yet started.
     */
    public static MediaCodec createAudioCodec(AudioConfig config) throws IOException {
        MediaFormat format = MediaUtils.createAudioFormat(config);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            // A codec whose configure call fails is released before the exception goes on, so no
            // encoder instance is left allocated.
            codec.release();
            throw e;
        }
        return codec;
    }
}
