/*
 * Callbacks from AudioEncoder for each encoded output buffer with its metadata, and for output
 * format changes.
 */
package com.garbeto.media.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface OnAudioEncodeListener {
    void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi);
    void onAudioFormatChange(MediaFormat format);
}
