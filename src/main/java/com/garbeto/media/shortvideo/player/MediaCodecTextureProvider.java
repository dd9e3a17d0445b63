/*
 * Plays the video track of a file by feeding MediaExtractor samples to a MediaCodec decoder whose
 * output surface belongs to an OES surface texture, and hands decoded frames to a listener from a
 * dedicated decode thread. Callers set the data source and call glInit before prepare; prepare
 * reads the track, its rotated size and duration, then configures the codec, and start positions
 * the extractor, starts the codec and launches the thread. Each thread pass first honours pause
 * and seek requests, then either runs a frame-exact pause seek or feeds one sample and drains one
 * output buffer. stateLock and its condition carry the pause/seek handshake between caller threads
 * and the decode thread, while codecLock guards the extractor and codec during seeks, input and
 * output.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.shortvideo.source.VideoSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Decodes the video track of the data source with MediaCodec onto oesTexture's surface on its
 * own thread, handing each frame to the listener as an OES texture with its timestamp.
 */
@TargetApi(18)
public class MediaCodecTextureProvider implements TextureProvider {
    /**
     * Loop condition of the decode thread; set before the thread starts and cleared by stop so the
     * loop ends and releases the codec.
     */
    private volatile boolean running;
    private volatile boolean paused = false;
    private volatile boolean seekPending;
    /**
     * Set by pauseSeekTo so the paused thread keeps decoding until the first frame at or after
     * seekTimeUs is delivered, then cleared in getCodecOutput so the thread parks again.
     */
    private volatile boolean seekPendingOutput = false;
    /**
     * Guards the pause and seek fields; stateCondition wakes the decode thread parked in
     * handleSeekRequest and the caller blocked in waitSeekTo.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    private Condition stateCondition = stateLock.newCondition();
    /**
     * Reentrant, so a method already holding it may lock it again, as waitSeekTo does.
     */
    private ReentrantLock codecLock = new ReentrantLock();
    /**
     * Reused for every dequeued output buffer; only touched on the decode thread, apart from the
     * seek paths that hold codecLock.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Filled by drawFrame with the surface texture transform for the latest frame.
     */
    private final float[] drawMatrix = MatrixUtils.createIdentityMatrix();
    /**
     * When nonzero, start seeks there and delivers the first frame at or after it while paused;
     * stop resets it to zero.
     */
    private long startPositionUs = 0;
    /**
     * The decode thread notifies it at the top of every loop pass, releasing any caller blocked in
     * waitThreadStart.
     */
    private final Object threadLock = new Object();
    /**
     * Created once per instance, and a Thread can be started only once, so start can launch
     * decoding only once.
     */
    private DecodeThread decodeThread = new DecodeThread();
    /**
     * Request from handlePauseSeek, consumed by the decode thread through seekAndRenderFrame,
     * which clears it when done.
     */
    private boolean pauseSeekPending;
    private long duration;
    private long pauseSeekTimeUs;
    private TextureProviderListener frameListener;
    private long seekTimeUs;
    private OnSeekFinishListener seekListener;
    private MediaCodec decoder;
    private EglCore eglCore;
    /**
     * Set once END_OF_STREAM has been queued so no further input buffers are dequeued; every seek
     * clears it so feeding restarts.
     */
    private volatile boolean inputFinished;
    private ByteBuffer[] inputBuffers;
    private boolean outputting;
    private EGLSurface eglSurface;
    private OesSurfaceTexture oesTexture;
    private int videoTrack;
    private MediaExtractor extractor;
    private MediaFormat format;
    private String dataSource;
    private int frameWidth;
    private int frameHeight;
    private com.garbeto.media.shortvideo.player.LFMediaPlayer.OnErrorListener errorListener;
    private int errorCode;

    MediaCodecTextureProvider() {
    }

    @Override
    public void setOnErrorListener(com.garbeto.media.shortvideo.player.LFMediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setListener(TextureProviderListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void setSeekListener(OnSeekFinishListener seekListener) {
        this.seekListener = seekListener;
    }

    /**
     * Creates a decoder for the track's MIME type; on failure it reports error code 2 to
     * errorListener on the main thread and leaves decoder null, which prepare treats as failure.
     */
    public void configureDecoder(VideoSource source, MediaFormat format) {
        this.format = format;
        String mime = MediaUtils.getMime(format);
        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("EffectTextureProvider", "Prepare fail, can not init video decode MediaCodec");
            errorCode = 2;
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
            return;
        }
        // Output goes to oesTexture's surface, so glInit must run before prepare; oesTexture is
        // created there.
        codec.configure(format, oesTexture.getSurface(), null, 0);
        decoder = codec;
    }

    @Override
    public void glInit(EglCore eglCore, EGLSurface surface) {
        this.eglCore = eglCore;
        this.eglSurface = surface;
        oesTexture = new OesSurfaceTexture();
    }

    @Override
    public void setDataSource(String path) {
        this.dataSource = path;
    }

    /**
     * Returns true only when a video track exists, its duration could be read and a decoder was
     * created.
     */
    @Override
    public boolean prepare() {
        MediaExtractor extractor = null;
        boolean prepared;
        try {
            extractor = MediaUtils.createExtractor(dataSource);
            videoTrack = MediaUtils.selectVideoTrack(extractor);
            prepared = videoTrack != -1;
        } catch (Exception e) {
            e.printStackTrace();
            prepared = false;
        }
        // Also covers the case where selectVideoTrack found no video track and returned -1.
        if (videoTrack == -1) {
            return false;
        }
        if (prepared) {
            MediaFormat format = extractor.getTrackFormat(videoTrack);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey(android.media.MediaFormat.KEY_ROTATION)){
                int rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                // A 90 or 270 degree rotation swaps the reported size, so a 1920x1080 track with
                // rotation 90 is reported as 1080x1920.
                if (rotation == 90 || rotation == 270) {
                    width = format.getInteger(MediaFormat.KEY_HEIGHT);
                    height = format.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            frameWidth = width;
            frameHeight = height;
            VideoSource source = null;
            // A failure to read the duration marks prepare as failed, but the extractor is kept
            // and the decoder is still configured.
            try {
                source = new VideoSource(dataSource, false);
                duration = source.getDuration();
            } catch (Exception e) {
                Logger.error("EffectTextureProvider", "error:" + Log.getStackTraceString(e));
                prepared = false;
            }
            this.extractor = extractor;

            configureDecoder(source, format);
            if (decoder == null) {
                prepared = false;
            }
        }
        return prepared;
    }

    @Override
    public void releaseTextureFrame(TextureFrame frame) {

    }

    @Override
    public boolean isOes() {
        return true;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public void setRenderSize(int width, int height) {

    }

    /**
     * Latches the newest decoded image into the OES texture and writes its transform into matrix;
     * needs the EGL context current on the calling thread.
     */
    int drawFrame(float[] matrix) {
        oesTexture.updateTexImage(matrix);
        return oesTexture.getTextureId();
    }

    /**
     * Returns at once if already running; the extractor is positioned under codecLock before the
     * codec and thread start.
     */
    @Override
    public void start() {
        if (running) return;
        Logger.debug("DebugEffectEditor decoder", "start");
        codecLock.lock();
        if (startPositionUs != 0) {
            extractor.seekTo(startPositionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // Besides the coarse sync seek, this marks the provider paused with a pending precise
            // seek, so the thread delivers the frame at startPositionUs and then waits.
            pauseSeekTo(startPositionUs);
        } else {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        codecLock.unlock();
        Logger.debug("DebugEffectEditor", "start decoder finish");
        // Must be set before the thread starts, otherwise its loop would exit at once.
        running = true;
        inputFinished = false;
        decoder.start();
        // The input buffer array is fetched after the codec has started and is indexed by the ids
        // that dequeueInputBuffer returns.
        inputBuffers = decoder.getInputBuffers();
        decodeThread.start();
    }

    /**
     * Blocks until the decode thread's next loop pass notifies threadLock.
     */
    @Override
    public void waitThreadStart() {
        synchronized (threadLock) {
            try {
                threadLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void pause() {
        if (!running) return;
        if (paused) return;
        pauseDecoding();
    }

    /**
     * Clearing paused and signalling stateCondition lets a thread parked in handleSeekRequest
     * continue decoding.
     */
    @Override
    public synchronized void resume() {
        if (!running) return;
        if (!paused) return;
        resumeDecoding();

    }

    /**
     * Resumes first so a thread parked on stateCondition wakes, sees running false and leaves its
     * loop; join(0) then waits with no timeout until the thread has released the codec and
     * extractor.
     */
    @Override
    public synchronized void stop() {
        Logger.debug("DebugEffectEditor", "decoder Stop " + this);
        if (!running) return;
        resume();
        running = false;
        try {
            decodeThread.join(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startPositionUs = 0;
        Logger.debug("DebugEffectEditor", "decoder Stop finish" + this);
    }

    /**
     * When paused, the seek and flush run on the caller's thread; otherwise the request is handed
     * to the decode thread and the caller blocks until handleSeekRequest signals that it has been
     * applied.
     */
    @Override
    public void waitSeekTo(long seekTimeUs) {
        stateLock.lock();
        codecLock.lock();

        if (paused) {
            inputFinished = false;
            // codecLock is already held here, so this raises its hold count to two, matched by the
            // unlocks below.
            codecLock.lock();
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder.flush();
            codecLock.unlock();
        } else {
            seekPending = true;
            this.seekTimeUs = seekTimeUs;
            // codecLock is released before waiting so the decode thread can take it for the seek
            // and flush.
            codecLock.unlock();
            try {
                // await also releases stateLock, which handleSeekRequest needs before it can
                // signal back.
                stateCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            codecLock.lock();
        }
        codecLock.unlock();
        stateLock.unlock();
    }

    /**
     * seek to the specified position without waiting
     */
    @Override
    public void pauseSeekTo(long seekTimeUs) {
        // Seeks without waiting: the thread is woken, seeks and flushes, keeps decoding past
        // frames earlier than seekTimeUs, delivers the first frame at or after it and parks again.
        // For a target of 2000000 with the prior sync sample at 1500000, frames from 1500000 are
        // decoded onto the surface but only the one at 2000000 reaches the listener.
        stateLock.lock();
        inputFinished = false;
        this.seekTimeUs = seekTimeUs;
        this.seekPending = true;
        this.paused = true;
        this.seekPendingOutput = true;
        stateCondition.signal();
        stateLock.unlock();
    }

    /**
     * Queues a seek for the next loop pass without pausing or waiting; no signal is sent, so while
     * paused the seek is applied only after something else wakes the thread.
     */
    @Override
    public void directSeekTo(long seekTimeUs) {
        stateLock.lock();
        inputFinished = false;
        this.seekTimeUs = seekTimeUs;
        this.seekPending = true;
        stateLock.unlock();
    }

    /**
     * Runs the decode loop and releases the codec and extractor on this thread once running is
     * cleared.
     */
    private class DecodeThread extends Thread {
        public DecodeThread() {
        }

        public void run() {
            while (running) {
                synchronized (threadLock) {
                    threadLock.notifyAll();//唤醒Start的Wait
                }
                // Pause and seek requests are applied before any sample is fed so no stale data is
                // queued after a flush.
                handleSeekRequest();
                // A pause seek replaces the normal input/output step for this pass.
                if (pauseSeekPending) {
                    seekAndRenderFrame(pauseSeekTimeUs);
                    continue;
                }
                // Each pass feeds at most one sample and drains at most one output buffer, each
                // waiting up to 12 ms.
                inputDataToCodec();
                getCodecOutput();
            }
            release();
        }
    }

    private void pauseDecoding() {
        stateLock.lock();
        paused = true;
        stateLock.unlock();
    }

    /**
     * Parks the thread while paused unless a pause seek still has a frame to deliver; a single
     * await returns on any signal, so pause seeks and resumes both wake it.
     */
    private void handleSeekRequest() {
        stateLock.lock();
        if (!seekPendingOutput && paused) {
            try {
                stateCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputFinished = false;
            codecLock.lock();
            // Seeking to the previous sync sample lets decoding start from a key frame, and the
            // flush drops buffers queued from the old position.
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder.flush();
            codecLock.unlock();
            seekPending = false;
            // Wakes a caller blocked in waitSeekTo.
            stateCondition.signal();
        }
        stateLock.unlock();
    }

    /**
     * Signals the parked thread, so a frame-exact seek runs even while paused.
     */
    @Override
    public void handlePauseSeek(long pauseSeekTimeUs) {
        stateLock.lock();
        pauseSeekPending = true;
        this.pauseSeekTimeUs = pauseSeekTimeUs;
        stateCondition.signal();
        stateLock.unlock();
    }

    /**
     * Holds codecLock throughout, seeks to the sync sample before pauseSeekTime and decodes until
     * the first rendered frame at or after it, which goes to frameListener followed by
     * seekListener's onComplete on this thread. For a target of 2000000 with frames every 33333
     * after a sync at 1500000, frames 1500000 to 1966665 are skipped; reaching end of stream first
     * ends the loop without a frame.
     */
    public void seekAndRenderFrame(long pauseSeekTime) {
        Logger.debug("DebugEffectEditor", "handlePauseSeek :" + pauseSeekTime);
        codecLock.lock();
        inputFinished = false;
        extractor.seekTo(pauseSeekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        decoder.flush();
        while (true) {
            // After END_OF_STREAM has been queued no more input is requested; the loop then only
            // drains output.
            final int inBufferId = inputFinished ? -1 : decoder.dequeueInputBuffer(12000);
            if (inBufferId >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inBufferId];
                final int sampleSize = extractor.readSampleData(inputBuffer, 0);
                final long presentationTimeUs = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flags = 0;
                    // Extractor sample flags are passed through unchanged as the codec buffer
                    // flags.
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    decoder.queueInputBuffer(inBufferId, 0, sampleSize, presentationTimeUs, flags);
                    extractor.advance();
                } else {
                    decoder.queueInputBuffer(inBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputFinished = true;
                    Logger.debug("EffectTextureProvider", "Input video finish.");
                }
            }
            // 从解码器读出数据
            int outBufferId = decoder.dequeueOutputBuffer(bufferInfo, 12000);
            if (outBufferId >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data holds no frame; ignore it.
                    decoder.releaseOutputBuffer(outBufferId, false);
                } else {
                    boolean doRender = (bufferInfo.size != 0);
                    long output = bufferInfo.presentationTimeUs;
                    decoder.releaseOutputBuffer(outBufferId, doRender);
                    Logger.debug("DebugEffectEditor", "handlePauseSeek result pts is  " + bufferInfo.presentationTimeUs + " wanted seek timeUs: " + pauseSeekTime + " diff is " + Math.abs(output - pauseSeekTime));
                    // Earlier frames still go to the surface but are skipped here; empty buffers
                    // without END_OF_STREAM also keep the loop going.
                    if (doRender && output >= pauseSeekTime) {
                        if (frameListener != null) {
                            notifyFrameAvailable(bufferInfo);
                            Logger.debug("DebugEffectEditor", "handlePauseSeek decoderFrameAvailable pts is" + bufferInfo.presentationTimeUs);
                        }
                        if (seekListener != null) {
                            seekListener.onComplete();
                        }
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) continue;
                    break;
                }
            }
        }
        pauseSeekPending = false;
        codecLock.unlock();
        Logger.debug("DebugEffectEditor", "handlePauseSeek finish");
    }

    private void resumeDecoding() {
        stateLock.lock();
        paused = false;
        stateCondition.signal();
        stateLock.unlock();
    }

    /**
     * Feeds one extractor sample, or an empty END_OF_STREAM buffer when the extractor has no
     * samples left.
     */
    private void inputDataToCodec() {
        codecLock.lock();
        Logger.debug("DebugEffectEditor", "inputDataToMediaCodec inputFinish :" + inputFinished);
        if (!inputFinished) {
            int inBufferId = decoder.dequeueInputBuffer(12000);
            if (inBufferId >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inBufferId];
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                if (sampleSize < 0) {

                    decoder.queueInputBuffer(inBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputFinished = true;
                    Logger.debug("LfMedia", "Input video complete.");
                } else {

                    int flags = 0;
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    decoder.queueInputBuffer(inBufferId, 0, sampleSize, presentationTimeUs, flags);
                    extractor.advance();
                }
            }
        }
        codecLock.unlock();
    }

    /**
     * Drains one output buffer to the surface; exceptions are logged and swallowed, and the
     * finally block always releases codecLock.
     */
    private void getCodecOutput() {
        Logger.debug("DebugEffectEditor", "getMediaCodecOutData");
        codecLock.lock();
        outputting = true;
        try {
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 12000);
            Logger.debug("DebugEffectEditor", " getMediaCodecOutData outputBufferIndex is " + outputBufferIndex + " bufferInfo.size is " + bufferInfo.size);
            if (outputBufferIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data holds no frame; ignore it.
                    Logger.debug("DebugEffectEditor", " getMediaCodecOutData releaseOutputBuffer render last else");
                    decoder.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    boolean render = (bufferInfo.size != 0);
                    decoder.releaseOutputBuffer(outputBufferIndex, render);
                    Logger.debug("DebugEffectEditor", " getMediaCodecOutData releaseOutputBuffer render is " + render);
                    // Only non-empty frames with a positive timestamp can reach the listener.
                    if (render && bufferInfo.presentationTimeUs > 0) {
                        // During a pause seek only the first frame at or after seekTimeUs is
                        // delivered; clearing the flag lets handleSeekRequest park the thread
                        // again.
                        if (seekPendingOutput) {
                            if (bufferInfo.presentationTimeUs >= seekTimeUs) {
                                seekPendingOutput = false;
                                Logger.debug("DebugEffectEditor", "getMediaCodecOutData decode pts " + bufferInfo.presentationTimeUs + " mListener = " + frameListener);
                                if (frameListener != null) {
                                    Logger.debug("DebugEffectEditor", "mWaitSeekToPause is true Decode pts " + bufferInfo.presentationTimeUs);
                                    notifyFrameAvailable(bufferInfo);
                                }
                            }
                        } else {
                            Logger.debug("DebugEffectEditor", "getMediaCodecOutData decode 2 pts " + bufferInfo.presentationTimeUs + " mListener = " + frameListener);
                            if (frameListener != null) {
                                Logger.debug("DebugEffectEditor", "Decode 2 pts " + bufferInfo.presentationTimeUs);
                                notifyFrameAvailable(bufferInfo);
                            }
                        }
                    }

                    // End of stream is reported once, when the codec emits its END_OF_STREAM
                    // buffer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.debug("DebugEffectEditor", "Decode finish.");
                        if (frameListener != null) frameListener.onFrameProviderFinished(false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("DebugEffectEditor", "getMediaCodecOutData Exception : " + e);
        } finally {
            outputting = false;
            codecLock.unlock();
            Logger.debug("DebugEffectEditor", "getMediaCodecOutData finish");
        }
    }


    /**
     * Called on the decode thread after releaseOutputBuffer has rendered the frame to the surface.
     */
    private void notifyFrameAvailable(MediaCodec.BufferInfo bufferInfo) {
        // The surface is made current so oesTexture can take the new frame on this thread, and
        // released again before the listener is called.
        eglCore.makeCurrent(eglSurface);
        int texture = drawFrame(drawMatrix);
        // The frame carries the texture id and the presentation time of the decoded buffer.
        TextureFrame frame = new TextureFrame(texture, bufferInfo.presentationTimeUs);
        eglCore.makeNothingCurrent();
        frameListener.onFrameProvide(frame);
    }

    /**
     * Returns the live array, so its contents change as each new frame is drawn.
     */
    @Override
    public float[] getDrawMatrix() {
        return drawMatrix;
    }

    /**
     * Invoked by the decode thread when its loop ends; stops and frees the codec, then the
     * extractor.
     */
    @Override
    public void release() {
        Logger.debug("DebugEffectEditor", "Release mediacodec.");
        decoder.stop();
        decoder.release();
        Logger.debug("DebugEffectEditor", "Release MediaExtractor.");
        extractor.release();
    }

}
