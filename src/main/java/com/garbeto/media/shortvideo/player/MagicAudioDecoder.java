/*
 * Decodes an audio track on its own thread, feeding samples from a MediaExtractor into a
 * MediaCodec and handing each decoded buffer to a listener. start rewinds to zero, starts the
 * codec and launches the thread; each loop pass waits while paused, applies any pending seek, then
 * feeds and drains. seekTo blocks until its seek is applied, requestSeek leaves it to the thread,
 * and seekDirectly repositions at once and flushes on the next feed. When the loop ends the thread
 * releases both codec and extractor.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.codec.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用在特效播放中.
 * 该解码类用于特效视频的解码,线程结束时自动释放媒体资源。
 */
@TargetApi(18)
public class MagicAudioDecoder {

    // 解码出来数据的监听
    public interface AudioDecodeListener {
        void onAudioFormatChanged(MediaFormat mediaFormat);

        void onAudioDecode(ByteBuffer audioBuffer, MediaCodec.BufferInfo bufferInfo);

        void onAudioDecodeFinished(boolean eof);
    }

    private AudioDecodeListener listener;
    // 解码线程
    private DecodeThread decodeThread;
    // 音频提取器
    private MediaExtractor extractor;
    // 音频解码器
    private MediaCodec codec;
    // 管理codec buffers
    private MediaCodec.BufferInfo bufferInfo;
    // 输入buffer
    private ByteBuffer[] inputBuffers;
    // 输出buffer
    private ByteBuffer[] outputBuffers;
    /**
     * Guards paused, seekPending and pendingSeekPos, and backs seekCondition.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    /**
     * Shared by two kinds of waiter: the decode thread while paused, and seekTo callers until
     * their seek is applied.
     */
    private Condition seekCondition = stateLock.newCondition();
    /**
     * Serializes codec and extractor use between the decode thread and callers; seekTo and
     * seekDirectly take it before stateLock.
     */
    private ReentrantLock codecLock = new ReentrantLock();
    // 是否有待执行的直接seek
    private boolean directSeekPending = false;
    // 直接seek的位置
    private long directSeekPos;
    // 是否正在运行
    private volatile boolean running;
    // 是否暂停
    private volatile boolean paused;
    // 输入是否已到结尾
    private volatile boolean inputEos;
    // 是否有待处理的seek
    private volatile boolean seekPending;
    // 懒(待处理)seek位置
    private long pendingSeekPos;
    // sample时间
    private long sampleTimeAfterSeek;

    // 构造方法
    public MagicAudioDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        decodeThread = new DecodeThread();
    }

    // 开启
    public synchronized void start() {
        if (running) {
            return;
        }
        // Rewinds under codecLock before the thread runs, so decoding begins at time zero.
        codecLock.lock();
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codecLock.unlock();
        running = true;
        inputEos = false;
        codec.start();
        //创建bufferInfo即缓冲区信息
        bufferInfo = new MediaCodec.BufferInfo();
        //创建input和output两个ByteBuffer
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        //开启线程
        decodeThread.start();
    }

    // 暂停
    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        setPaused();
    }

    // 重新开始
    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!paused) {
            return;
        }
        // notify await
        notifyResumed();
    }

    // 停止
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Wakes a paused decode thread first, since otherwise it would stay blocked and never see
        // running go false.
        resume();
        running = false;
        try {
            // Waits at most 50 ms, so releasing the codec may still be in progress when stop
            // returns.
            decodeThread.join(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // seek到某一时间位置, 这个按照时间seek
    public void seekTo(long pos) {
        Logger.log("MagicAudioDecoder", "waitSeekTo lock  " + Thread.currentThread().getName());
        codecLock.lock();
        stateLock.lock();
        // 直接seek
        if (paused) {
            // Holding codecLock keeps the decode thread out of the codec, so the seek and flush
            // run here on the caller's thread.
            inputEos = false;
            extractor.seekTo(pos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flushing discards buffers queued from the old position so none of them are decoded
            // after the seek.
            codec.flush();
        } else {
            // codecLock is released before waiting, because the decode thread needs it to finish
            // its current feed and drain and reach awaitResume, where the seek is applied.
            codecLock.unlock();
            // 等待解码线程完成seek
            seekPending = true;
            pendingSeekPos = pos;
            try {
                // await releases stateLock so the decode thread can take it; the wait also ends
                // once running is false.
                while (seekPending && running) {
                    seekCondition.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stateLock.unlock();
        if (codecLock.isHeldByCurrentThread()) {
            codecLock.unlock();
        }
        Logger.log("MagicAudioDecoder", "waitSeekTo unlock  " + Thread.currentThread().getName());
    }

    // 设置待处理的seek, 由解码线程执行
    public void requestSeek(long pos) {
        Logger.log("MagicAudioDecoder", "penddingSeekTo lock  " + Thread.currentThread().getName());
        stateLock.lock();
        // 这个设置后程序会重新seek的；
        seekPending = true;
        // The caller does not wait; the decode thread applies this on its next pass, and while
        // paused only after resume.
        pendingSeekPos = pos;
        stateLock.unlock();
        Logger.log("MagicAudioDecoder", "penddingSeekTo unlock  " + Thread.currentThread().getName());
    }

    // 直接跳到某一个时间戳的音频帧
    public void seekDirectly(long timeUs) {
        Logger.log("DebugEffectEditor", "MagicAudioDecoder directSeekTo " + timeUs);
        codecLock.lock();
        stateLock.lock();
        // Unlike seekTo, the codec is not flushed here; feedInput repeats the extractor seek and
        // flushes on the decode thread before the next sample.
        inputEos = false;
        //定位直接切换到timeUs
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Records the sample the extractor actually lands on, e.g. a request for 1,050,000 us
        // whose previous sync sample is at 1,000,000 us stores 1,000,000.
        sampleTimeAfterSeek = extractor.getSampleTime();
        directSeekPending = true;
        directSeekPos = timeUs;
        stateLock.unlock();
        codecLock.unlock();
    }

    // 设置为pause, run方法会根据状态决定执行哪些操作
    private void setPaused() {
        Logger.log("MagicAudioDecoder", "setPauseState lock  " + Thread.currentThread().getName());
        stateLock.lock();
        paused = true;
        stateLock.unlock();
        Logger.log("MagicAudioDecoder", "setPauseState unlock  " + Thread.currentThread().getName());
    }

    // 暂停直到收到resume信号
    private void awaitResume() {
        Logger.log("MagicAudioDecoder", "handleWait lock  " + Thread.currentThread().getName());
        stateLock.lock();

        // Blocks the decode thread until notifyResumed clears paused and signals.
        if (paused) {
            try {
                seekCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 处理待执行的seek
        if (seekPending) {
            // Runs on the decode thread after any pause ends; clearing inputEos lets feeding
            // restart after an earlier end of stream.
            inputEos = false;
            extractor.seekTo(pendingSeekPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekPending = false;
            // 信号量
            seekCondition.signal();
        }
        stateLock.unlock();
        Logger.log("MagicAudioDecoder", "handleWait unlock  " + Thread.currentThread().getName());
    }

    // 发出resume信号
    private void notifyResumed() {
        Logger.log("MagicAudioDecoder", "pauseNotify lock  " + Thread.currentThread().getName());
        stateLock.lock();
        paused = false;
        // 记得要发出信号量
        seekCondition.signalAll();
        stateLock.unlock();
        Logger.log("MagicAudioDecoder", "pauseNotify unlock  " + Thread.currentThread().getName());
    }

    // 设置监听
    public void setDecodeListener(AudioDecodeListener l) {
        listener = l;
    }

    // 返回直接seek之后,读取的sample的时间
    public long getSampleTimeAfterSeek() {
        Logger.log("DebugEffectEditor", "getSampleTimeAfterSeek  " + sampleTimeAfterSeek);
        return sampleTimeAfterSeek;
    }

    private void feedInput() {
        codecLock.lock();

        // A failed flush is logged and the flag cleared anyway, so a direct seek is attempted at
        // most once.
        if (directSeekPending) {
            try {
                extractor.seekTo(directSeekPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.flush();
            } catch (Exception e) {
                Logger.log("DebugEffectEditor", "inputDataToMediaCodec isDirectSeekTo mMediaCodec.flush Exception " + e);

            } finally {
                directSeekPending = false;
            }
        }

        // Once end of stream is queued no more input is fed until a seek clears inputEos.
        if (!inputEos) {
            // Read the sample data into the ByteBuffer. This neither respects nor
            // updates the buffer's position, limit, etc.
            int inputIndex = codec.dequeueInputBuffer(12000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                long sampleTime = extractor.getSampleTime();
                // A negative size means no sample is left to read.
                inputEos = sampleSize < 0;
                if (!inputEos) {
                    if (sampleSize >= 0) {
                        int sampleFlags = 0;
                        // Only positive extractor flags are passed to the codec; otherwise the
                        // sample goes in with no flags.
                        if (extractor.getSampleFlags() > 0) {
                            sampleFlags = extractor.getSampleFlags();
                        }
                        // Submit the buffer to the codec; note that its position and limit
                        // are not used by MediaCodec.
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, sampleFlags);
                        extractor.advance();
                    }
                } else {
                    // 被读完了,发出end_of_stream信号
                    // Signal end of stream by submitting an empty buffer with the
                    // BUFFER_FLAG_END_OF_STREAM flag.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.log("MagicAudioDecoder", "Input audio finish.");
                }
            }
        }
        codecLock.unlock();
    }

    private void drainOutput() {
        codecLock.lock();
        //查询是否有解码完成的数据，index >=0时，表示数据有效，并且index为缓冲区索引
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outputIndex >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // We get these. Don't let them in the stream.
                codec.releaseOutputBuffer(outputIndex, false);
            } else {
                ByteBuffer buffer = outputBuffers[outputIndex];
                //此处的buffer 一般为解码完成的数据
                if (listener != null) {
                    // The buffer goes back to the codec right after this call, so the listener
                    // must copy any data it needs before returning.
                    listener.onAudioDecode(buffer, bufferInfo);
                }
                //释放
                codec.releaseOutputBuffer(outputIndex, false);
                // The end-of-stream buffer is itself delivered to onAudioDecode first; the finish
                // callback then receives false, and the thread keeps looping until stop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Logger.log("MagicAudioDecoder", "Decode finish.");
                    if (listener != null) {
                        listener.onAudioDecodeFinished(false);
                    }
                }
            }
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codec.getOutputFormat();
            if (listener != null) {
                listener.onAudioFormatChanged(format);
            }
        }
        codecLock.unlock();
    }

    private void releaseCodec() {
        Logger.log("MagicAudioDecoder", "Release mediacodec. " + Thread.currentThread().getName());
        //停止
        codecLock.lock();
        codec.stop();
        codec.release();
        Logger.log("MagicAudioDecoder", "Release MediaExtractor. " + Thread.currentThread().getName());
        //释放
        extractor.release();
        codecLock.unlock();
    }

    // 解码线程
    private class DecodeThread extends Thread {
        @Override
        public void run() {
            while (running) {
                // Blocks while paused and applies any pending seek before the codec is touched.
                awaitResume();
                // stop may clear running while the thread waited, so it is checked again before
                // feeding.
                if (!running) {
                    break;
                }
                feedInput();
                drainOutput();
            }
            // Wakes a seekTo caller, which would otherwise wait for a thread that has ended.
            stateLock.lock();
            seekCondition.signalAll();
            stateLock.unlock();
            releaseCodec();
        }
    }
}
