/*
 * Declares only a listener that gets each decoded video buffer's info, then a finish call carrying
 * an eof flag.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;

/**
 * 用于一般特效播放。
 *
 */
@TargetApi(18)
public class EffectVideoNormalDecoder {

    /**
     * 视频解码监听
     */
    public interface VideoDecodeListener {

        void onVideoDecode(MediaCodec.BufferInfo bufferInfo);

        void onVideoDecodeFinished(boolean eof);
    }
}
