/*
 * Plays a video backwards by decoding it forwards one segment at a time, from the last sync sample
 * of the file back to the first. A single decode thread feeds MediaExtractor samples into a
 * MediaCodec whose output goes to an OES surface texture. It draws each decoded frame into its own
 * texture and collects a segment's frames newest first, then moves them into a bounded queue that
 * it hands to the listener. Timestamps are mirrored as duration minus file time, so playback time
 * rises while file time falls. Callers must run glInit, setDataSource and prepare before start;
 * seeks from other threads reach the decode thread through a lock and condition, and a second lock
 * serializes extractor and codec access.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.opengl.FrameRenderer;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.shortvideo.source.VideoSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Two time scales are used: file time in microseconds, as stored in samples, and playback time,
 * which is duration minus file time. waitSeekTo, pauseSeekTo and handlePauseSeek take playback
 * time, while directSeekTo takes file time.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ReverseVideoDecoder implements TextureProvider {
    private static final String TAG = "DebugEffectEditor";

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private String dataSourcePath;
    //视频数据轨道index值
    private int videoTrackIndex;

    private final Object waitLock;
    private boolean decodeFinished;
    private DecodeThread decodeThread;

    private volatile boolean running;
    /**
     * Set from the source duration times 1000 in configureDecoder; it is the mirror point for
     * every timestamp conversion.
     */
    private long duration; //视频的时长 微秒
    private long fileDuration;

    /**
     * File time of the first sync sample; once a segment starts at or before it, reverse decoding
     * is complete.
     */
    private long startPts;
    /**
     * Bounds of the current segment in file time: input starts at the sync sample gopStartPts, and
     * the segment closes at the first output frame at or past gopEndPts, or at end of stream.
     */
    private long gopStartPts;
    private long gopEndPts;
    /**
     * File time handed from seek callers to handleSeekRequest while seekPending is set.
     */
    private long seekTarget;

    private volatile boolean paused = false;
    /**
     * Set once end of stream was queued to the codec, or when directSeekTo is asked for time 0;
     * every seek clears it.
     */
    private volatile boolean inputFinished;
    private volatile boolean seekPending;
    private volatile boolean seekWhilePaused;

    /**
     * lock and condition carry the paused and seekPending handshake between caller threads and the
     * decode thread, which waits on condition while paused.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * Held around every extractor move, codec flush and feed or drain step, so a seek never
     * interleaves with a half-done input or output step; being reentrant lets drainReverseOutput
     * call directSeekTo while holding it.
     */
    private ReentrantLock seekLock = new ReentrantLock();
    /**
     * Taken around every makeCurrent and makeNothingCurrent pair in this class, so drawing and
     * texture release don't bind the EGL context at the same time.
     */
    private ReentrantLock renderLock = new ReentrantLock();

    /**
     * Shared by doPauseSeek and drainReverseOutput, which both run on the decode thread under
     * seekLock.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private EglCore eglWrapper;
    private OesSurfaceTexture oesTexture;
    private EGLSurface eglSurface;
    private FrameRenderer renderer;
    private TextureProviderListener frameListener;
    private OnSeekFinishListener seekFinishListener;
    private LFMediaPlayer.OnErrorListener errorListener;
    private int errorCode;
    private int frameWidth;
    private int frameHeight;

    /**
     * texMatrix is refilled by updateTexImage for each frame; nothing here changes drawMatrix from
     * identity.
     */
    private final float[] texMatrix = MatrixUtils.createIdentityMatrix();
    private final float[] drawMatrix = MatrixUtils.createIdentityMatrix();

    private boolean inReverseDecode;

    private ReentrantLock gopLock = new ReentrantLock();
    /**
     * Textures of the segment being decoded, newest file time first, because each frame is
     * inserted at the head.
     */
    private LinkedList<TextureFrame> gopFrames = new LinkedList<>();
    /**
     * flushGopFrames stops adding once the queue holds 299 frames.
     */
    final int queueCapacity = 300;
    private LinkedBlockingQueue<TextureFrame> frameQueue = new LinkedBlockingQueue<>(queueCapacity);

    /**
     * Set by doPauseSeek so the next feedInput rewinds to gopStartPts and flushes the codec before
     * reading.
     */
    private boolean isPauseSeeked;

    /**
     * pauseSeekPts starts at Integer.MAX_VALUE so onFrameDecoded filters nothing until a pause
     * seek sets it. The decode thread is created here but only started by start.
     */
    ReverseVideoDecoder() {
        pauseSeekPts = Integer.MAX_VALUE;
        pauseSeekRequestUs = 0;
        pauseSeekPending = false;

        waitLock = new Object();
        decodeThread = new DecodeThread();


    }

    /**
     * Each pass wakes waitThreadStart callers, blocks while paused, and applies a pending seek. It
     * then either performs a pause seek, or hands out one queued frame and advances input and
     * output by one step each.
     */
    private class DecodeThread extends Thread {

        @Override
        public void run() {
            // findStartPts moves the extractor to the first sync sample, so it must run before
            // directSeekTo, which repositions the extractor at the last segment of the file.
            findStartPts();
            refreshInputBuffers();
            directSeekTo(duration);
            while (running) {
                // Every pass notifies here, so a thread blocked in waitThreadStart returns at the
                // start of the next pass.
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
                Log.d(TAG, "handle wait");
                handleSeekRequest();
                Log.d(TAG, "handle wait finish ");
                // A pause seek replaces the normal step for this pass; doPauseSeek clears
                // pauseSeekPending only when it runs to completion.
                if (pauseSeekPending) {
                    doPauseSeek(pauseSeekRequestUs);
                } else {
                    // The listener's callback runs on this thread, so the time it takes delays the
                    // next feed and drain step.
                    if (frameListener != null && frameQueue.size() > 0) {
                        try {
                            TextureFrame textureFrame = frameQueue.take();
                            Log.d(TAG, "DecodeThread  callback to renderer frame pts :" + textureFrame.timestampUs + " Queue size:" + frameQueue.size());
                            frameListener.onFrameProvide(textureFrame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    feedInput();
                    drainReverseOutput();
                    // When the earliest segment is done, the rest of the queue is delivered at
                    // once and the listener is told. Playback is then paused so the next pass
                    // blocks in handleSeekRequest, and any textures still held are released.
                    if (decodeFinished) {
                        if (frameListener != null && frameQueue.size() > 0) {
                            try {
                                while (frameQueue.size() > 0) {
                                    TextureFrame textureFrame = frameQueue.take();
                                    if (textureFrame != null) {
                                        Log.d(TAG, "DecodeThread  last callback to renderer frame pts :" + textureFrame.timestampUs);
                                        frameListener.onFrameProvide(textureFrame);
                                    }
                                }
                            } catch (InterruptedException e) {
                                Log.d(TAG, "DecodeThread  callback  exception");
                                e.printStackTrace();
                            }
                        }

                        Log.d(TAG, "DecodeThread  callback  onFrameProviderFinished");
                        frameListener.onFrameProviderFinished(false);
                        setPaused();
                        decodeFinished = false;
                        releaseFrameQueue();
                        releaseGopQueue();

                    }
                }
            }
            Log.d(TAG, "DecodeThread stop");
        }
    }


    @Override
    public void setOnErrorListener(LFMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setListener(TextureProviderListener listener) {
        frameListener = listener;
    }

    @Override
    public void setSeekListener(OnSeekFinishListener listener) {
        this.seekFinishListener = listener;
    }

    @Override
    public void setRenderSize(int width, int height) {

    }

    /**
     * Creates a decoder for the track's MIME type and binds its output to the OES surface. On
     * failure, errorCode 2 is posted to the listener on the main thread and configuration stops,
     * leaving decoder unset for prepare to detect.
     */
    public void configureDecoder(VideoSource source, MediaFormat format) {
        this.format = format;
        String mime = MediaUtils.getMime(format);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug(TAG, "Prepare fail, can not init video decode MediaCodec");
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
        // Decoded frames go to oesTexture's surface, so glInit must run before prepare.
        decoder.configure(format, oesTexture.getSurface(), null, 0);
        // Multiplying by 1000 puts the duration on the microsecond scale of presentation times;
        // for example, 5000 becomes 5,000,000.
        duration = source.getDuration() * 1000;
    }

    /**
     * Must precede prepare, which reads the OES texture id and surface; the stored context and
     * surface are made current later whenever frames are drawn or textures released.
     */
    @Override
    public void glInit(EglCore eglCore, EGLSurface surface) {
        oesTexture = new OesSurfaceTexture();
        eglWrapper = eglCore;
        eglSurface = surface;
    }

    @Override
    public void setDataSource(String path) {
        dataSourcePath = path;
    }

    /**
     * Returns false when no video track is found, the source can't be opened, or the decoder can't
     * be created. The extractor is stored in the field only after VideoSource opens.
     */
    @Override
    public boolean prepare() {
        MediaExtractor extractor = null;
        boolean prepare = true;
        try {
            extractor = MediaUtils.createExtractor(dataSourcePath);
            videoTrackIndex = MediaUtils.selectVideoTrack(extractor);
            if (videoTrackIndex != -1) {
                prepare = true;
            } else {
                prepare = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            prepare = false;
        }
        //如果没有找到视频轨道，返回失败
        if (videoTrackIndex == -1) {
            return false;
        }
        //如果找到视频流，则获取文件的宽和高
        if (prepare) {
            MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("rotation-degrees")) {
                int rotationDegrees = format.getInteger("rotation-degrees");
                // Example: a 1920x1080 track with rotation 90 reports frameWidth 1080 and
                // frameHeight 1920.
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    width = format.getInteger(MediaFormat.KEY_HEIGHT);
                    height = format.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            //从format中获取“rotation-degrees”值，
            // 如果为90或者为270，将width和height互换。
            frameWidth = width;
            frameHeight = height;
            VideoSource source = null;
            try {
                source = new VideoSource(dataSourcePath, false);
                fileDuration = source.getDuration();
            } catch (Exception e) {
                Logger.error(TAG, "error:" + Log.getStackTraceString(e));
                prepare = false;
                extractor.release();
                return false;
            }
            this.extractor = extractor;
            this.configureDecoder(source, format);
            // decoder is null when configureDecoder could not create it, which fails prepare; the
            // renderer is still set up below.
            if (decoder == null) {
                prepare = false;
            }

            //初始化渲染器
            renderer = new FrameRenderer();
            // The renderer reads the OES texture and draws at the rotated display size.
            renderer.setInputTexture(oesTexture.getTextureId());
            renderer.setSize(width, height);
        }
        return prepare;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Requires a successful prepare, since it starts the codec created there; a second call while
     * running does nothing. The thread starts last so its first step sees a started codec.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        paused = false;
        decoder.start();
        inputBuffers = decoder.getInputBuffers();
        decodeThread.start();
    }

    /**
     * Blocks until the decode thread's next notify at the top of its loop.
     */
    @Override
    public void waitThreadStart() {
        synchronized (waitLock) {
            try {
                waitLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sets paused; the decode thread notices at its next handleSeekRequest and blocks there.
     */
    @Override
    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        setPaused();
    }

    @Override
    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!paused) {
            return;
        }
        setResumed();
    }

    /**
     * resume runs first so a decode thread blocked in handleSeekRequest wakes and can see running
     * turn false. join(0) waits with no time limit before the codec, extractor and textures are
     * released.
     */
    @Override
    public synchronized void stop() {
        Logger.debug(TAG, "Stop");
        if (!running) {
            return;
        }
        resume();
        running = false;
        try {
            decodeThread.join(0);
            Logger.debug(TAG, "mDecodeThread.join");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        release();
    }

    /**
     * Mirrors playback time to file time and makes it the segment end; duration 10,000,000 and
     * timeUs 3,000,000 give 7,000,000. While paused, it moves the extractor and flushes the codec
     * itself. Otherwise it posts the target and blocks until handleSeekRequest applies it and
     * signals back.
     */
    @Override
    public void waitSeekTo(long timeUs) {

        timeUs = duration - timeUs;
        Log.d(TAG, "waitSeekTo timeUs :" + timeUs + " mDuration :" + duration);
        gopEndPts = timeUs;
        seekLock.lock();
        gopStartPts = findGopStartPts(timeUs);
        seekLock.unlock();
        Log.d(TAG, "waitSeekTo  mGopEndPts :  " + gopEndPts + " mGopStartPts: " + gopStartPts);

        lock.lock();
        if (paused) {
            inputFinished = false;
            seekLock.lock();
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            Log.d(TAG, "waitSeekTo  mExtractor.seekTo : " + timeUs);
            decoder.flush();
            seekLock.unlock();
        } else {
            seekPending = true;
            seekTarget = timeUs;
            try {
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * Marks playback paused and posts a seek to the mirrored time without waiting. The signal
     * wakes a decode thread blocked in handleSeekRequest, which performs the seek and flush and
     * overwrites gopStartPts with the sync sample it lands on.
     */
    @Override
    public void pauseSeekTo(long timeUs) {
        Log.d(TAG, "pauseSeekTo timeUs :" + timeUs + " mDuration :" + duration);
        timeUs = duration - timeUs;
        seekLock.lock();
        long pauseGopStartPts = findGopStartPts(timeUs);
        seekLock.unlock();
        lock.lock();
        inputFinished = false;
        seekTarget = timeUs;
        seekPending = true;
        paused = true;
        seekWhilePaused = true;
        gopEndPts = timeUs;
        gopStartPts = pauseGopStartPts;
        Log.d(TAG, "pauseSeekTo mGopEndPts :" + gopEndPts + " mGopStartPts :" + gopStartPts);
        condition.signal();
        lock.unlock();
    }

    /**
     * Time 0 leaves nothing earlier to decode, so only input is marked finished. Otherwise the
     * segment becomes the earlier sync sample up to timeUs. The flush drops pending codec buffers
     * and clears a previous end of stream, so decoding restarts from where findGopStartPts left
     * the extractor.
     */
    @Override
    public void directSeekTo(long timeUs) {

        lock.lock();
        Log.d(TAG, "directSeekTo timeUs :" + timeUs + " mDuration :" + duration);

        if (timeUs == 0) {
            inputFinished = true;
            lock.unlock();
            return;
        }
        inputFinished = false;
        gopEndPts = timeUs;

        seekLock.lock();
        gopStartPts = findGopStartPts(timeUs);
        Log.d(TAG, "directSeekTo set mGopStartPts : " + gopStartPts + " mGopEndPts :" + gopEndPts);
        decoder.flush();
        seekLock.unlock();

        lock.unlock();
    }

    // 向前回退，直到找到早于timeUs的关键帧
    private long findGopStartPts(long timeUs) {
        // Starting the previous-sync seek 500 ms early moves a sync sample sitting exactly at
        // timeUs back to an earlier one. With sync samples at 0, 2 s and 4 s, timeUs 4,000,000
        // seeks from 3,500,000 and returns 2,000,000, so consecutive segments move backwards.
        long seekUs = timeUs - 500000;
        if (seekUs <= 0) {
            seekUs = 0;
        }
        extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Log.d(TAG, "recuseDirectSeekTo  mExtractor.seekTo : " + timeUs);

        long pts = extractor.getSampleTime();
        // If the extractor still lands at or after timeUs, the search repeats from another 500 ms
        // back until seekUs clamps to 0; the extractor is left at the returned sample.
        if (timeUs <= pts && seekUs != 0) {
            return findGopStartPts(seekUs);
        }
        return pts;
    }

    private void findStartPts() {
        // SEEK_TO_NEXT_SYNC from 0 yields the first sync sample, which marks where reverse
        // decoding stops.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        Log.d(TAG, "getStartPts  mExtractor.seekTo : 0");
        startPts = extractor.getSampleTime();
    }

    private void refreshInputBuffers() {
        // Both feed paths index this array with the index returned by dequeueInputBuffer.
        inputBuffers = decoder.getInputBuffers();
    }

    /**
     * Sets paused under lock without signalling; the decode thread blocks at its next
     * handleSeekRequest.
     */
    private void setPaused() {
        lock.lock();
        Log.d(TAG, "setPauseState ");
        paused = true;
        lock.unlock();
    }


    /**
     * Waits once on condition while paused; setResumed, pauseSeekTo and handlePauseSeek signal it.
     * A pending seek is then applied on the decode thread, with gopStartPts becoming the sync
     * sample at or before seekTarget. The signal releases a waitSeekTo caller blocked on the same
     * condition.
     */
    private void handleSeekRequest() {
        lock.lock();
        if (paused) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputFinished = false;
            seekLock.lock();
            Log.d(TAG, "handleWait mExtractor.seekTo " + seekTarget);
            extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            gopStartPts = extractor.getSampleTime();
            gopEndPts = seekTarget;
            Log.d(TAG, "handleWait set mGopStartPts : " + gopStartPts + " mGopEndPts :" + gopEndPts);
            decoder.flush();
            seekLock.unlock();
            seekPending = false;
            condition.signal();
        }
        lock.unlock();
    }

    private boolean pauseSeekPending;
    /**
     * File time of the last pause seek target; onFrameDecoded drops frames later than it until one
     * at or before it arrives.
     */
    private long pauseSeekPts;

    /**
     * Takes playback time; the flag and signal wake the decode thread, whose next pass runs
     * doPauseSeek instead of its normal step.
     */
    @Override
    public void handlePauseSeek(long timeUs) {
        lock.lock();
        pauseSeekPending = true;
        pauseSeekRequestUs = timeUs;
        condition.signal();
        lock.unlock();
    }

    private long pauseSeekRequestUs = 0;

    /**
     * Shows the single frame at a paused playback position. The request is clamped to duration and
     * mirrored: duration 8,000,000 and request 9,000,000 become file time 0. The codec is then
     * driven synchronously from the preceding sync sample to the first non-empty frame at or past
     * the target, which is drawn and delivered straight to the listener.
     */
    public void doPauseSeek(long timeUs) {
        Log.d(TAG, "handlePauseSeek start seek to " + timeUs + " duration is " + duration);
        if (timeUs > duration) {
            timeUs = duration;
        }
        timeUs = duration - timeUs;
        // Returning here leaves pauseSeekPending set, so the decode loop retries on its next pass.
        if (inReverseDecode) {
            return;
        }
        //此处加锁，保证input和output 队列操作在extractor 没有seek的情况下是单一的。
        seekLock.lock();
        inputFinished = false;
        seekPending = false;
        seekWhilePaused = false;
        /** 将倒放seek时间戳设为当前值*/
        pauseSeekPts = timeUs;
        // The extractor and codec end up past the target here, which is why the next feedInput
        // must rewind to gopStartPts.
        isPauseSeeked = true;

        // Queued and collected textures belong to the old position, so they are released before
        // seeking.
        releaseFrameQueue();
        releaseGopQueue();

        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        Log.d(TAG, "handlePauseSeek mExtractor.seekTo :" + timeUs);
        gopEndPts = timeUs;
        gopStartPts = extractor.getSampleTime();
        Log.d(TAG, "handlePauseSeek mGopEndPts :" + gopEndPts + " mGopStartPts :" + gopStartPts);
        decoder.flush();

        boolean eosQueued = false;
        while (true) {
            // Once end of stream is queued no more input is requested; draining continues until
            // the target frame or the end-of-stream output arrives, each wait lasting up to 12 ms.
            int inputIndex = eosQueued ? -1 : decoder.dequeueInputBuffer(12000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                //读取数据到ByteBuffer
                int sampleSize = extractor.readSampleData(buffer, 0);
                long pts = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flag = extractor.getSampleFlags();
                    if (flag <= 0) {
                        flag = 0;
                    }
                    decoder.queueInputBuffer(inputIndex, 0,
                            sampleSize, pts, flag);
                    extractor.advance();
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    eosQueued = true;
                    Logger.debug(TAG, "Input video finish.");
                }
            }
            //通过BufferInfo确定释放的OutputBufferIndex，找到seek目标帧后回调
            int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 12000);
            if (outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    decoder.releaseOutputBuffer(outputIndex, false);
                    continue;
                } else {
                    boolean doRender = (bufferInfo.size != 0);
                    long framePts = bufferInfo.presentationTimeUs;
                    decoder.releaseOutputBuffer(outputIndex, doRender);

                    // Frames before the target are still released to the surface, but only the
                    // first one at or past it is drawn into a texture, so the listener gets at
                    // most one frame.
                    if (doRender && framePts >= timeUs) {
                        if (frameListener != null) {
                            renderFrame(bufferInfo);
                        }
                        if (seekFinishListener != null) {
                            seekFinishListener.onComplete();
                        }
                        break;
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }
        seekLock.unlock();
        // Cleared after the seek completes, so the next pass goes back to the normal step.
        pauseSeekPending = false;

        Log.d(TAG, "handlePauseSeek end");
    }


    /**
     * Clears paused and signals, waking a decode thread blocked in handleSeekRequest.
     */
    private void setResumed() {
        lock.lock();
        Log.d(TAG, "pauseNotify ");
        paused = false;
        condition.signal();
        lock.unlock();
    }

    /**
     * Queues at most one sample per call, waiting up to 12 ms for a free input buffer. After the
     * last sample, an empty end-of-stream buffer is queued and no input is read until a seek
     * clears inputFinished.
     */
    private void feedInput() {
        seekLock.lock();

        // After a pause seek, the extractor sits past the target, so it moves back to the
        // segment's sync sample and the codec is flushed before reverse decoding resumes.
        if (isPauseSeeked) {
            extractor.seekTo(gopStartPts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            decoder.flush();
            Log.d(TAG, "inputDataToMediaCodec isPauseSeeked is true seek to : " + gopStartPts);
            isPauseSeeked = false;
        }

        Log.d(TAG, "inputDataToMediaCodec");
        if (!inputFinished) {
            int inputIndex = decoder.dequeueInputBuffer(12000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                //读取数据到ByteBuffer
                int sampleSize = extractor.readSampleData(buffer, 0);
                long pts = extractor.getSampleTime();
                Log.d(TAG, "inputDataToMediaCodec readSampleData size: " + sampleSize + " presentationTime" + pts);

                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputFinished = true;
                    Log.d(TAG, "inputDataToMediaCodec inputFinish = true");
                } else {
                    int flag = extractor.getSampleFlags();
                    // Flags at or below 0 are queued to the codec as 0.
                    if (flag <= 0) {
                        flag = 0;
                    }
                    decoder.queueInputBuffer(inputIndex, 0, sampleSize, pts, flag);
                    extractor.advance();
                    Log.d(TAG, "inputDataToMediaCodec mExtractor.advance");
                }
            }
        }
        seekLock.unlock();
    }


    /**
     * Takes at most one output buffer per call, waiting up to 12 ms. When the segment ends, its
     * collected frames are queued newest first and the decoder moves to the previous segment, or
     * finishes once the segment began at or before startPts.
     */
    private void drainReverseOutput() {
        seekLock.lock();
        inReverseDecode = true;
        Log.d(TAG, "getMediaCodecOutDataReverse start");
        Log.d(TAG, "getMediaCodecOutDataReverse mGopStartPts :" + gopStartPts + " mGopEndPts :" + gopEndPts + " mDuration:" + duration);
        int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 12000);
        Log.d(TAG, "getMediaCodecOutDataReverse mMediaCodec.dequeueOutputBuffer outputBufferIndex:" + outputBufferIndex);
        if (outputBufferIndex >= 0) {
            decodeFinished = false;

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Log.d(TAG, "getMediaCodecOutDataReverse mMediaCodec.dequeueOutputBuffer BUFFER_FLAG_CODEC_CONFIG");
                decoder.releaseOutputBuffer(outputBufferIndex, false);
            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decoder.releaseOutputBuffer(outputBufferIndex, false);
                if (this.frameListener != null) {
                    Log.d(TAG, "getMediaCodecOutDataReverse BUFFER_FLAG_END_OF_STREAM onVideoGopEnd");
                    flushGopFrames();
                }
                if (gopStartPts > startPts) {
                    directSeekTo(gopStartPts);
                    Log.d(TAG, "getMediaCodecOutDataReverse directSeekTo:" + gopStartPts);
                } else {
                    decodeFinished = true;
                }

            } else {
                boolean doRender = (bufferInfo.size != 0);
                long framePts = bufferInfo.presentationTimeUs;
                decoder.releaseOutputBuffer(outputBufferIndex, doRender);

                // A segment's first frame is skipped because the next, earlier segment ends at
                // that same time and collects it as its last frame; frame 0 is kept since no
                // segment precedes it. With sync samples at 0, 2 s and 4 s, the 4 s frame is
                // skipped in the last segment and collected in the 2 s to 4 s one.
                if (decoder != null && frameListener != null && doRender && (framePts == 0 || framePts != gopStartPts)) {
                    long useFramePts = duration - framePts;
                    Log.d(TAG, "getMediaCodecOutDataReverse onFrameProvide:" + framePts);
                    onFrameDecoded(useFramePts);
                }

                // The first frame at or past gopEndPts closes the segment; the flush in
                // directSeekTo then discards any later frames the codec still holds.
                boolean isGopEnd = framePts >= gopEndPts;
                if (isGopEnd) {
                    if (this.frameListener != null) {
                        flushGopFrames();
                        Log.d(TAG, "getMediaCodecOutDataReverse onVideoGopEnd framePts >= mGopEndPts");
                    }

                    if (gopStartPts > startPts) {
                        Log.d(TAG, "getMediaCodecOutDataReverse mGopStartPts > mStartPts directSeekTo\uff1a" + gopStartPts);
                        directSeekTo(gopStartPts);
                    } else {
                        decodeFinished = true;
                        Log.d(TAG, " getMediaCodecOutDataReverse decode finish  now pts is " + framePts + " startPts is  " + startPts + " mGopStartPts :" + gopStartPts);
                    }
                }

            }
        }

        inReverseDecode = false;
        seekLock.unlock();
        Log.d(TAG, "getMediaCodecOutDataReverse end");


    }

    /**
     * Latches the surface image into the OES texture, draws it into an output texture and delivers
     * it with a mirrored time, bypassing the queue; only doPauseSeek calls it.
     */
    private void renderFrame(MediaCodec.BufferInfo bufferInfo) {
        renderLock.lock();
        eglWrapper.makeCurrent(eglSurface);

        oesTexture.updateTexImage(texMatrix);
        int texture = renderer.draw(texMatrix);
        eglWrapper.makeNothingCurrent();
        renderLock.unlock();
        TextureFrame frame = new TextureFrame(texture, duration - bufferInfo.presentationTimeUs);
        frameListener.onFrameProvide(frame);
    }

    /**
     * Receives playback time and mirrors it back to file time for the pause seek check; later
     * frames are dropped and the codec flushed. The first frame at or before the limit resets it.
     * Inserting at the head turns file times 4.0, 4.1, 4.2 s into the order 4.2, 4.1, 4.0, which
     * is rising playback time.
     */
    private void onFrameDecoded(long framePts) {
        if (renderer == null) {
            return;
        }
        long nowPts = duration - framePts;
        if (nowPts > pauseSeekPts) {
            Log.d(TAG, " onFrameDecode don't need this frame, just update, now pts :" + nowPts + " mPauseSeekPts:" + pauseSeekPts);
            decoder.flush();
            return;
        }
        pauseSeekPts = Integer.MAX_VALUE;
        gopLock.lock();
        renderLock.lock();
        eglWrapper.makeCurrent(eglSurface);

        oesTexture.updateTexImage(texMatrix);
        int texture = renderer.draw(texMatrix);

        eglWrapper.makeNothingCurrent();
        renderLock.unlock();
        gopLock.unlock();
        TextureFrame frame = new TextureFrame(texture, framePts);
        Log.d(TAG, " onFrameDecode add mGopFrames pts :" + frame.timestampUs);
        gopFrames.add(0, frame);
    }

    /**
     * Moves the segment's frames into the delivery queue in list order; the size check leaves out
     * frames once 299 are queued, so put does not block here. The list is cleared even if an
     * interrupt stops the loop.
     */
    private void flushGopFrames() {
        TextureFrame textureFrame = null;
        for (TextureFrame frame : gopFrames) {
            textureFrame = frame;
            try {
                if (frameQueue.size() < queueCapacity - 1) {
                    frameQueue.put(textureFrame);
                    Log.d(TAG, "onVideoGopEnd mTextureFrameQueue.put textureFrame pts is " + textureFrame.timestampUs + " queue size is " + frameQueue.size());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        gopFrames.clear();
    }


    @Override
    public void releaseTextureFrame(TextureFrame textureFrame) {
        // Called by the consumer once it is done with a delivered frame's texture.
        renderer.releaseTexture(textureFrame.textureId);
    }

    /**
     * Releasing textures needs the EGL context, so it stays current under renderLock for the whole
     * loop.
     */
    private void releaseFrameQueue() {
        if (frameQueue.size() > 0) {
            renderLock.lock();
            eglWrapper.makeCurrent(eglSurface);

            TextureFrame poll = frameQueue.poll();
            while (poll != null) {
                renderer.releaseTexture(poll.textureId);
                poll = frameQueue.poll();
                if (poll != null) {
                    Log.d(TAG, "returnFrameQueue return texture pts :" + poll.timestampUs + "Queue size:" + frameQueue.size());
                }
            }

            eglWrapper.makeNothingCurrent();
            renderLock.unlock();
        }

    }

    /**
     * Does the same for the frames of a segment that was not yet flushed.
     */
    private void releaseGopQueue() {
        if (gopFrames.size() > 0) {
            renderLock.lock();
            eglWrapper.makeCurrent(eglSurface);
            TextureFrame poll = gopFrames.poll();
            while (poll != null) {
                renderer.releaseTexture(poll.textureId);
                poll = gopFrames.poll();
                if (poll != null) {
                    Log.d(TAG, "returnGopFrameQueue return texture pts :" + poll.timestampUs + "Queue size:" + gopFrames.size());
                }
            }
            eglWrapper.makeNothingCurrent();
            renderLock.unlock();
        }
    }

    @Override
    public float[] getDrawMatrix() {
        return drawMatrix;
    }

    /**
     * Runs after stop has joined the decode thread. renderer.release comes last because the
     * texture release steps above still call into the renderer.
     */
    @Override
    public void release() {
        Logger.debug(TAG, "Release");
        running = false;

        Logger.debug(TAG, "Release mediacodec.");
        decoder.stop();
        decoder.release();

        Logger.debug(TAG, "Release MediaExtractor.");
        extractor.release();

        Logger.debug(TAG, "Release TextureFrame queue.");
        releaseFrameQueue();
        releaseGopQueue();

        if (oesTexture != null) {
            oesTexture.getSurface().release();
        }

        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * Delivered frames are the renderer's output textures rather than the OES texture.
     */
    @Override
    public boolean isOes() {
        return false;
    }
}
