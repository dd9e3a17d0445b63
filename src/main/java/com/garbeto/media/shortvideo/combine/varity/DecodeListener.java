/*
 * Lets a caller follow a decode thread: the buffer info of each rendered frame, progress updates,
 * the end with its cancelled flag, and failures as an error code.
 */
package com.garbeto.media.shortvideo.combine.varity;

import android.media.MediaCodec;

/**
 * Progress of a DecodeThread, called on that thread.
 */
public interface DecodeListener {
    /**
     * A frame was rendered to the output surface.
     */
    void onVideoDecode(MediaCodec.BufferInfo bufferInfo);

    void onDecodeProgress(int progress);

    void onDecodeFinished(boolean cancelled);

    void onError(int errorCode);
}
