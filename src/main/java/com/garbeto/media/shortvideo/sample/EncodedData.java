package com.garbeto.media.shortvideo.sample;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Encoded data with its buffer info.
 */
public class EncodedData {
    /**
     * Encoded data
     */
    public ByteBuffer buffer;
    /**
     * Relative info
     */
    public MediaCodec.BufferInfo info;
}
