/*
 * Holds only the composer's state values and its listener contract: format changes, progress,
 * completion with an interrupted flag, and encoded audio buffers with their MediaCodec metadata.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioComposer {

    public enum ComposeState {
        INIT,           //初始化状态
        PREPARED,       //准备完成
        RUNNING,        //编码中的状态
        ERROR,          //出错
        INTERRUPT,      //被中断
        FINISHED        //编解码完成

    }

    public interface AudioComposeListener {

        void onAudioFormatChange(MediaFormat trackFormat);

        void onProgress(float progress);

        void onFinished(boolean interrupted);

        void onAudioCompose(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

    }

}
