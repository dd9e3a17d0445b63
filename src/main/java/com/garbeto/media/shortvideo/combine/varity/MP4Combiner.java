/*
 * Joins several videos into one MP4 video track. Paths are decoded one after another on the decode
 * thread, and each frame is drawn center-cropped into the encoder's EGL surface. Its timestamp is
 * shifted by the summed length of earlier clips. Encoded samples go to a MediaMuxer that starts
 * when the encoder reports its format. onDecodeFinished queues the next path or, after the last,
 * stops the encoder. Listener callbacks are posted to handler instead of running on the worker
 * threads.
 */
package com.garbeto.media.shortvideo.combine.varity;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.render.FrameDrawer;
import com.garbeto.media.shortvideo.transcode.Mp4VideoEncoder;

import java.nio.ByteBuffer;

@TargetApi(18)
public class MP4Combiner extends CombineBase implements
        DecodeListener,
        Mp4VideoEncoder.EncoderListener  {
    private MediaMuxer muxer;
    private MediaFormat videoFormat;
    private EGLSurface eglSurface;
    private FrameDrawer filterRunner;

    private int videoTrackIndex;

    /**
     * Gap between the last two decoded timestamps, used as the length of a clip's final frame.
     */
    private long frameDuration;
    private long lastPts;
    /**
     * Sum of the lengths of all finished clips, added to every timestamp of the current clip.
     */
    private long ptsOffset;
    /**
     * Index in inputPaths of the clip being decoded, also reported with each progress value.
     */
    private int decodeIndex;

    private Mp4VideoEncoder encoder;
    private CombineListener listener;
    private Handler handler;

    /**
     * The EGL surface is released before the EGL core that owns it; each field is nulled, so a
     * repeated call skips what is already gone.
     */
    private void release(boolean cancelled) {
        if(muxer != null) {
            muxer.release();
            muxer = null;
        }

        if(eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }

        if(eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if(surface != null) {
            surface.release();
            surface = null;
        }

        if(decodeThread != null) {
            decodeThread.getLooper().quit();
            decodeThread = null;
        }
    }

    /**
     * Returns false once every path has been sent, which is how onDecodeFinished detects the last
     * clip.
     */
    private boolean startNextDecode() {
        if(decodeIndex < inputPaths.size()) {
            Message message = decodeHandler.obtainMessage();
            message.what = 1;
            message.obj = inputPaths.get(decodeIndex);
            decodeHandler.sendMessage(message);
            return true;
        }

        return false;
    }

    @Override
    public void onVideoDecode(MediaCodec.BufferInfo bufferInfo) {
        // Runs on the decode thread; the drawer is created lazily while the encoder surface's
        // context is current.
        eglCore.makeCurrent(eglSurface);

        if (filterRunner == null) {
            filterRunner = FrameDrawer.createForCombine();
            filterRunner.init();
        }

        waitForFrame(filterRunner.getTransformMatrix());

        int width = source.getWidth();
        int height = source.getHeight();
        float[] matrix = MatrixUtils.getOriginalMatrix();

        // A rotation of 90 or 270 swaps the crop size, so a 1920x1080 clip rotated 90 is fitted as
        // 1080x1920.
        if (source.getRotation() % 180 == 90) {
            width = source.getHeight();
            height = source.getWidth();
        }

        MatrixUtils.applyScaleType(matrix, MatrixUtils.TYPE_CENTER_CROP, width, height,
                this.width, this.height);

        if (Build.VERSION.SDK_INT < 21) {
            Matrix.rotateM(matrix, 0, -source.getRotation(), 0, 0, 1);
        }

        filterRunner.drawTransformed(this.width, this.height, outputTexture.getTextureId(), matrix);

        // 获取当前帧的时长；
        frameDuration = bufferInfo.presentationTimeUs - lastPts;
        lastPts = bufferInfo.presentationTimeUs;

        // 加上之前所有视频的偏移量；
        bufferInfo.presentationTimeUs += ptsOffset;

        // EGL presentation time is in nanoseconds, hence the factor 1000.
        eglCore.setPresentationTime(eglSurface, bufferInfo.presentationTimeUs * 1000);
        eglCore.swapBuffers(eglSurface);
        eglCore.makeNothingCurrent();
    }

    @Override
    public void onDecodeFinished(boolean cancelled) {
        // 叠加当前解码视频的时长；
        decodeIndex++;
        // A clip whose last frame is at 9,966,667 with 33,333 per frame adds 10,000,000, so the
        // next clip's frame at 0 follows one frame length later.
        ptsOffset += lastPts + frameDuration;

        if(!startNextDecode()) {
            encoder.stopEncoding(cancelled);
        }
    }

    @Override
    public void onError(final int errorCode) {
        if(encoder != null) {
            encoder.stopEncoding(true);
        }

        release(cancelled);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onError(errorCode);
                }
            }
        };
        handler.post(task);
    }

    @Override
    public void onDecodeProgress(final int progress) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onProgress(decodeIndex, progress);
                }
            }
        };
        handler.post(task);
    }

    /**
     * Waits on lock in 500 ms slices until frameReady, then clears it so each frame is consumed
     * once; updateTexImage runs outside the lock. An interrupted wait is logged and the wait goes
     * on.
     */
    private void waitForFrame(float[] magicTransform) {
        synchronized (lock) {
            while (!frameReady) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            frameReady = false;
        }

        outputTexture.updateTexImage(magicTransform);
    }

    /**
     * Synchronized with startMuxer so no sample is written while the track is being added; empty
     * buffers are skipped.
     */
    @Override
    public synchronized void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if(bufferInfo.size > 0) {
            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
        }
    }

    private synchronized void startMuxer() {
        videoTrackIndex = muxer.addTrack(videoFormat);
        muxer.start();
    }

    @Override
    public void onVideoFormatChange(MediaFormat mediaFormat) {
        // The track is added and the muxer started here, which has to happen before onVideoData
        // can write.
        videoFormat = mediaFormat;
        startMuxer();
    }

    @Override
    public void onEncodeFinished(boolean cancelled) {
        release(cancelled);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onFinish();
                }
            }
        };
        handler.post(task);
    }

    public interface CombineListener {
        void onProgress(int index, int progress);
        void onFinish();
        void onError(int errorCode);
    }
}
