/*
 * Callback pair for encoded video: each encoded buffer arrives with its codec buffer info, and the
 * output format arrives whenever it changes.
 */
package com.garbeto.media.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Encoded video from the recorders' output threads.
 */
public interface OnVideoEncodeListener {
    void onVideoEncode(ByteBuffer bb, MediaCodec.BufferInfo bi);

    void onVideoFormatChange(MediaFormat mediaFormat);
}
