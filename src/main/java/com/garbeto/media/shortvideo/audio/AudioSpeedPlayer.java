/*
 * Plays the audio track of a source file through an AudioTrack, passing the PCM through SoundTouch
 * whenever speed, pitch or rate differ from 1.0, and can also re-encode the decoded PCM into an
 * output file with a 7-byte header per frame. prepare or tryPrepare builds the decoder, the
 * optional encoder, SoundTouch and the track, and start opens the output and sets everything
 * running. Decoder callbacks then feed each PCM buffer to the encoder, to writeAudio and to an
 * outside listener, while encoder callbacks append frames to the file. Position comes from
 * playedUs, the bytes written to the current track and the track's head position. State moves
 * through INIT, PREPARE, PLAY and PAUSE, with stop returning to PREPARE and release to INIT.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.text.TextUtils;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.codec.WeakRunnableHandler;
import com.garbeto.media.shortvideo.IPtsProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioSpeedPlayer implements IPtsProvider {

    /**
     * Taken from the track format in prepare and again on a decoder format change; initAudioTrack
     * and bytesToUs read them.
     */
    private int sampleRate;
    private int channelCount;
    // 已播放的音频总的时长，单位：微秒
    private long playedUs;
    // 音频总的时长，单位：微秒
    private long durationUs;
    /**
     * Built on the looper of the constructing thread; completion and error listeners run there.
     */
    private WeakRunnableHandler mainHandler;
    private AudioDecoder decoder;
    private AudioSpeedEncoder encoder;
    /**
     * Read in prepareDecoder, start and each decode callback, so it must be set before prepare.
     */
    private boolean encodeEnabled;

    // 解码的结果和状态通过该监听回调
    private OnPlayerCompleteListener completeListener;
    private OnPlayerErrorListener errorListener;
    private DecodeListener decodeListener;

    private AudioTrack audioTrack;
    private SoundTouch soundTouch;
    /**
     * Gates the public control calls; each of them returns early when the current state does not
     * allow it.
     */
    private State state;

    private String sourcePath;
    private String outputPath;
    private boolean overwrite;

    /**
     * Opened by start through openOutputFile and closed by reset; left null when opening fails, in
     * which case the encoder is not started.
     */
    private FileOutputStream fileStream;
    private BufferedOutputStream bufferedStream;
    // 每次write到AudioTrack中的数据
    private byte[] soundTouchBuffer;
    /**
     * Reused between frames and reallocated only when a frame's size changes.
     */
    private byte[] encodeBuffer;
    private byte[] decodeBuffer;
    /**
     * Written ahead of every encoded frame, refilled per frame from sampleRate, channelCount and
     * the frame size.
     */
    private byte[] adtsHeader = new byte[7];

    /**
     * Only speed and volume have setters here; reset puts speed, pitch and rate back to 1.0, and
     * writeAudio bypasses SoundTouch only while all three are 1.0.
     */
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private float rate = 1.0f;
    private float volume = 1.0f;

    /**
     * Track buffer size in bytes, also the largest chunk writeAudio hands to the track in one
     * write.
     */
    private int minBufferSize;
    /**
     * Bytes written to the current track while in PLAY since it was created, flushed or resumed;
     * compared with the head position to find audio still queued.
     */
    private volatile int playbackWritten = 0;
    // 获取到的时间戳基准
    private long systemTimeBaseUs = -1;
    // 当前暂停使用的时间戳基准
    private long pauseBaseUs;

    /**
     * Passed to the decoder, and also makes onAudioDecode strip the end-of-stream flag before the
     * last buffer goes to the encoder.
     */
    private boolean keepEos;
    /**
     * Set by pause so that the encoder's waiting callback flushes the buffered file output once.
     */
    private boolean needFlush = false;
    /**
     * Presentation time of the last frame written to the file; onAudioEncode drops frames that
     * would land before it.
     */
    private long lastEncodedPts;

    /**
     * Guards the counter updates in writeAudio against getPts, which may run on another thread.
     */
    private final Object lock = new Object();

    public AudioSpeedPlayer() {
        state = State.INIT;
        mainHandler = new WeakRunnableHandler(Looper.myLooper());
    }

    public void setKeepEos(boolean keepEos) {
        this.keepEos = keepEos;
    }

    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setEncodeEnabled(boolean enabled) {
        this.encodeEnabled = enabled;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /**
     * A failure leaves the state unchanged and is reported through errorListener on the handler
     * thread instead of as a return code.
     */
    public synchronized void prepare() {
        int error = prepareDecoder();
        if (error != 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError();
                    }
                }
            });
        } else {
            state = State.PREPARE;
        }
    }

    /**
     * 返回0代表播放准备完成，否则返回错误码
     */
    public synchronized int tryPrepare() {
        int error = prepareDecoder();
        if (error == 0) {
            state = State.PREPARE;
        }
        return error;
    }

    public void setDecodeListener(DecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }

    // 返回0代表解码准备完成，否则返回错误码
    private int prepareDecoder() {
        // Codes: 1 empty path, 2 missing file, 3 no audio track, 4 a codec that cannot be created
        // or configured.
        if (TextUtils.isEmpty(sourcePath)) {
            Logger.log("AudioSpeedPlayer", "Prepare fail, empty path");
            return 1;
        }
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            Logger.log("AudioSpeedPlayer", "Prepare fail, error path");
            return 2;
        }
        MediaExtractor extractor = null;
        int trackIndex = -1;
        // A failing extractor is only logged; trackIndex stays -1, so it is reported as code 3.
        try {
            extractor = MediaUtils.createExtractor(sourcePath);
            trackIndex = MediaUtils.selectAudioTrack(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (trackIndex == -1) {
            Logger.log("AudioSpeedPlayer", "Prepare fail, no track");
            return 3;
        }
        MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
        String mime = MediaUtils.getMime(trackFormat);
        // Both keys are read unconditionally, while a missing duration just leaves durationUs as
        // it was.
        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
        }
        MediaCodec decodeMediaCodec = null;
        MediaCodec encodeMediaCodec = null;
        try {
            decodeMediaCodec = MediaCodec.createDecoderByType(mime);
            decodeMediaCodec.configure(trackFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (decodeMediaCodec != null) {
                decodeMediaCodec.release();
            }
            Logger.log("AudioSpeedPlayer", "Prepare fail, can not init decode MediaCodec");
            return 4;
        }
        decoder = new AudioDecoder(extractor, decodeMediaCodec);
        decoder.setKeepEos(keepEos);
        decoder.setDecodeListener(decodeCallback);

        if (encodeEnabled) {
            // The encoder takes the source's sample rate and channel count, matching the PCM that
            // reaches it.
            MediaFormat encodeAudioFormat = MediaUtils.createAudioFormat(MediaUtils.buildAudioConfig(sampleRate, channelCount));
            String encodeMime = MediaUtils.getMime(encodeAudioFormat);
            try {
                encodeMediaCodec = MediaCodec.createEncoderByType(encodeMime);
                encodeMediaCodec.configure(encodeAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                if (encodeMediaCodec != null) {
                    encodeMediaCodec.release();
                }
                Logger.log("AudioSpeedPlayer", "Prepare fail, can not init encode MediaCodec");
                return 4;
            }
            encoder = new AudioSpeedEncoder(encodeMediaCodec, encodeAudioFormat);
            encoder.setEncodeListener(encodeCallback);
            encoder.setWaitDataListener(new AudioSpeedEncoder.WaitDataListener() {
                @Override
                public void onWaitingData() {
                    // Acts only after a pause set needFlush, so buffered file data is flushed at
                    // most once per pause.
                    if (!needFlush || bufferedStream == null) {
                        return;
                    }
                    needFlush = false;
                    try {
                        bufferedStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        initSoundTouch();
        initAudioTrack();
        Logger.log("AudioSpeedPlayer", "Audio track min buffer: " + minBufferSize);
        return 0;
    }

    private void initSoundTouch() {
        // Built from the current channel count, sample rate, speed and pitch, so it has to be
        // rebuilt whenever the format changes.
        soundTouch = new SoundTouch(0, channelCount, sampleRate, 2, speed, pitch);
        soundTouch.setRate(rate);
    }

    private void initAudioTrack() {
        int channelConfig;
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            // More than two channels still gets a mono channel mask.
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            // Fallback of 100 ms of 16-bit PCM; 44100 Hz stereo gives 44100 * 2 * 2 * 100 / 1000 =
            // 17640 bytes.
            minBufferSize = sampleRate * channelCount * 2 * 100 / 1000;
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        // Reapplies the stored volume, so a volume set earlier carries over to every rebuilt
        // track.
        audioTrack.setStereoVolume(volume, volume);
    }

    private void openOutputFile() {
        File file = new File(outputPath);
        // With overwrite the file is recreated empty; otherwise the stream opens in append mode
        // and adds to what is there.
        if (overwrite && file.exists()) {
            file.delete();
        }
        try {
            if (overwrite) {
                file.createNewFile();
            }
            fileStream = new FileOutputStream(file, !overwrite);
            bufferedStream = new BufferedOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset so frames of a new run are not dropped against the previous run's last time.
        lastEncodedPts = 0L;
    }

    private DecodeListener decodeCallback = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer audioData, MediaCodec.BufferInfo info) {
            // Window on the decoded bytes; get then copies exactly info.size bytes.
            audioData.position(info.offset);
            audioData.limit(info.offset + info.size);
            if (decodeBuffer == null || decodeBuffer.length != info.size) {
                decodeBuffer = new byte[info.size];
            }

            audioData.get(decodeBuffer);

            if (encodeEnabled) {
                // With keepEos the encoder gets the final buffer without its end flag, and its
                // ending comes only from the stop call in onDecodeFinished.
                if (keepEos && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
                    encodeInfo.set(info.offset, info.size, info.presentationTimeUs, 0);
                    encoder.enqueueData(audioData, encodeInfo);
                } else {
                    encoder.enqueueData(audioData, info);
                }
            }

            // Set from the decoder's sample time plus its offset before writing; writeAudio then
            // adds the length of what it writes while playing.
            playedUs = decoder.getSampleTimeUs() + decoder.getTimeOffsetUs();
            writeAudio(decodeBuffer);

            if (decodeListener != null) {
                decodeListener.onAudioDecode(audioData, info);
            }
        }

        @Override
        public void onDecodeFinished(boolean endOfStream) {
            if (encodeEnabled) {
                encoder.stop(endOfStream);
            }
            // What SoundTouch still holds is written out, and the track plays what is queued,
            // before pause() flushes both.
            if (soundTouch != null) {
                soundTouch.flush();
            }
            // An empty array adds no samples but drains SoundTouch's flushed output into the
            // track; in the pass-through branch it writes zero bytes.
            writeAudio(new byte[0]);
            while (true) {
                // Polls every 10 ms under the player's monitor, ending once queued audio has
                // played or another thread has paused or stopped playback.
                synchronized (AudioSpeedPlayer.this) {
                    if (state != State.PLAY || audioTrack == null || getPlaybackDelayUs() <= 0) {
                        break;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Flushes track and SoundTouch and moves to PAUSE; start will not run again until stop
            // returns the state to PREPARE.
            pause();

            // Posted whether the wait ended by draining or by a state change.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });
            if (decodeListener != null) {
                decodeListener.onDecodeFinished(endOfStream);
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat mediaFormat) {
            // The new values replace the prepared ones, so the track, SoundTouch and bytesToUs
            // follow the decoder's output.
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            initAudioTrack();
            // Bytes written to the old track are not queued in the new one.
            playbackWritten = 0;
            if (audioTrack != null) {
                audioTrack.play();
            }

            // Samples left in the old format are discarded before a new SoundTouch is built.
            if (soundTouch != null) {
                soundTouch.flush();
                soundTouch.clear();
            }

            initSoundTouch();
            if (soundTouch != null) {
                soundTouch.start();
                // The current speed is applied again to the new instance.
                soundTouch.setSpeed(speed);
            }

            if (decodeListener != null) {
                decodeListener.onAudioFormatChanged(mediaFormat);
            }
        }
    };

    private EncodeListener encodeCallback = new EncodeListener() {

        @Override
        public void onAudioEncode(ByteBuffer audioData, MediaCodec.BufferInfo info) {
            // Skips empty buffers and frames that would fall before the last written one; with
            // lastEncodedPts 500000 and an offset of 0, a frame at 480000 is dropped.
            if (info.size == 0 || info.presentationTimeUs + decoder.getTimeOffsetUs() < lastEncodedPts) {
                return;
            }
            audioData.position(info.offset);
            audioData.limit(info.offset + info.size);

            if (encodeBuffer == null || encodeBuffer.length != info.size) {
                encodeBuffer = new byte[info.size];
            }
            audioData.get(encodeBuffer);

            // The header depends on the frame size, so it is refilled before every write.
            MediaUtils.fillAdtsHeader(adtsHeader, sampleRate, channelCount, info.size);
            try {
                bufferedStream.write(adtsHeader, 0, adtsHeader.length);
                bufferedStream.write(encodeBuffer, 0, encodeBuffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lastEncodedPts = info.presentationTimeUs;
        }

        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {

        }

        @Override
        public void onEncodeFinished(boolean interrupted) {

        }
    };

    private void writeAudio(byte[] audioData) {
        // Pass-through path: bytes go to the track in chunks of at most minBufferSize, so 40000
        // bytes with 17640 gives 17640, 17640 and 4720. An empty array still runs once with length
        // 0.
        if (pitch == 1.0 && rate == 1.0 && speed == 1.0) {
            int len = audioData.length;
            int offset = 0;
            do {
                int writeLen;
                if (len > minBufferSize) {
                    writeLen = minBufferSize;
                } else {
                    writeLen = len;
                }
                if (audioTrack != null) {
                    audioTrack.write(audioData, offset, writeLen);
                    synchronized (lock) {
                        // Counts only while playing, so bytes written during pause or preparation
                        // do not move the clock.
                        if (State.PLAY == state) {
                            playbackWritten += writeLen;
                            playedUs += bytesToUs(writeLen);
                        }
                    }
                }
                offset += writeLen;
                len -= writeLen;
            } while (len > 0);
        } else {
            // Processed path: samples go into SoundTouch, and everything it has ready is drained
            // in minBufferSize pieces until it returns 0.
            if (soundTouch != null) {
                soundTouch.putSamples(audioData);
            }
            if (soundTouchBuffer == null) {
                // Sized once, on first use.
                soundTouchBuffer = new byte[minBufferSize];
            }
            if (soundTouch != null) {
                int writeLen = soundTouch.receiveSamples(soundTouchBuffer);
                while (writeLen > 0) {
                    if (audioTrack != null) {
                        audioTrack.write(soundTouchBuffer, 0, writeLen);
                        synchronized (lock) {
                            if (State.PLAY == state) {
                                playbackWritten += writeLen;
                                playedUs += bytesToUs(writeLen);
                            }
                        }
                    }
                    writeLen = soundTouch.receiveSamples(soundTouchBuffer);
                }
            }
        }
    }

    /**
     * Called from stop; closes the output file, stops the track, clears SoundTouch and returns to
     * PREPARE so start can run again.
     */
    private synchronized void reset() {
        Logger.log("AudioSpeedPlayer", "clear");
        if (bufferedStream != null) {
            try {
                bufferedStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (audioTrack != null) {
            audioTrack.stop();
        }
        if (soundTouch != null) {
            soundTouch.clear();
        }

        speed = 1.0f;
        pitch = 1.0f;
        rate = 1.0f;
        state = State.PREPARE;
    }

    public synchronized void start() {
        // Runs only from PREPARE, after a successful prepare or a stop.
        if (state != State.PREPARE) {
            return;
        }
        Logger.log("AudioSpeedPlayer", "Start");
        if (encodeEnabled) {
            // File output is opened per start, and the encoder starts only if that worked.
            openOutputFile();
            if (bufferedStream != null) {
                encoder.start();
            }
        }
        if (soundTouch != null) {
            soundTouch.start();
        }
        if (audioTrack != null) {
            // A fresh track on each start, so its head position and queue begin at zero together
            // with playbackWritten.
            audioTrack.stop();
            audioTrack.release();
        }
        initAudioTrack();
        if (audioTrack != null) {
            audioTrack.play();
        }
        decoder.start();
        playedUs = 0;
        pauseBaseUs = 0;
        playbackWritten = 0;
        // -1 makes the next getPts call take the current time as its base.
        systemTimeBaseUs = -1;

        state = State.PLAY;
    }

    public synchronized void pause() {
        if (state != State.PLAY) {
            return;
        }
        Logger.log("AudioSpeedPlayer", "Pause");
        decoder.pause();
        if (audioTrack != null) {
            audioTrack.pause();
            // Removes audio written but not yet heard before flush discards it, so playedUs marks
            // what was actually played.
            playedUs -= getPlaybackDelayUs();
            audioTrack.flush();
            // The flush emptied the track, so the written count starts over with it.
            playbackWritten = 0;
        }
        systemTimeBaseUs = -1;
        // getPts measures from this position once the next base is taken.
        pauseBaseUs = playedUs;
        if (soundTouch != null) {
            soundTouch.flush();
        }

        state = State.PAUSE;
        needFlush = true;
    }

    public synchronized void resume() {
        if (state != State.PAUSE) {
            return;
        }
        // The written count restarts at zero for the resumed track.
        playbackWritten = 0;
        Logger.log("AudioSpeedPlayer", "Resume");
        if (audioTrack != null) {
            audioTrack.play();
        }
        decoder.resume();

        state = State.PLAY;
    }

    public synchronized void stop() {
        if (state != State.PLAY && state != State.PAUSE) {
            return;
        }
        Logger.log("AudioSpeedPlayer", "Stop");
        // The decoder stops first so no more buffers reach the encoder, which is then told to end
        // with true.
        decoder.stop();
        if (encodeEnabled) {
            encoder.stop(true);
        }
        reset();
    }

    public synchronized void seekTo(long timeMs) {
        if (state != State.PLAY && state != State.PAUSE) {
            return;
        }
        // A playing seek pauses first and waits 10 ms, then resumes at the new time.
        boolean playing = false;
        if (state == State.PLAY) {
            pause();
            playing = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        systemTimeBaseUs = -1;
        // Milliseconds to microseconds; 2500 ms becomes 2500000.
        long timeUs = timeMs * 1000;
        decoder.seekTo(timeUs);
        // Both set to the target so the position and getPts restart from it.
        playedUs = timeUs;
        pauseBaseUs = playedUs;

        if (playing) {
            resume();
        }
    }

    public boolean isActive() {
        return state == State.PLAY || state == State.PAUSE;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.setSpeed(speed);
        }
    }

    private long bytesToUs(long size) {
        // Integer division by bytes per frame comes first, dropping any partial frame, then frames
        // become microseconds of source time scaled by speed; 17640 bytes, stereo, 44100 Hz gives
        // 4410 frames, 100000 us at speed 1 and 200000 us at speed 2.
        return (long) (size / (channelCount * 2) * 1000000 * speed / sampleRate);
    }

    private long getPlaybackDelayUs() {
        int written = this.playbackWritten;
        // The head position counts frames, turned into bytes of 16-bit PCM to compare with
        // playbackWritten.
        int playbackHeadPosition = audioTrack.getPlaybackHeadPosition() * 2 * channelCount;
        int delay = written - playbackHeadPosition;
        return bytesToUs(delay);
    }

    @Override
    public synchronized long getPts() {
        synchronized (lock) {
            if (systemTimeBaseUs == -1) {
                systemTimeBaseUs = System.nanoTime() / 1000;
            }
            long pts = playedUs - pauseBaseUs;
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                pts -= getPlaybackDelayUs();
            }
            return systemTimeBaseUs + pts;
        }
    }

    public synchronized long getCurrentPositionUs() {
        // Position heard so far: written time less what the track still holds while playing.
        long currentPtsUs = playedUs;
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            currentPtsUs -= getPlaybackDelayUs();
        }
        return currentPtsUs;
    }

    public void setOnCompleteListener(OnPlayerCompleteListener listener) {
        this.completeListener = listener;
    }

    public void setOnErrorListener(OnPlayerErrorListener listener) {
        this.errorListener = listener;
    }

    public synchronized void release() {
        // Stops first, then frees the track; another prepare is needed before start.
        stop();

        if (audioTrack != null) {
            audioTrack.release();
        }
        durationUs = 0;
        playedUs = 0;
        state = State.INIT;
        Logger.log("AudioSpeedPlayer", "Release");
    }

    private enum State {
        INIT,
        PREPARE,
        PLAY,
        PAUSE,
    }

    public interface OnPlayerCompleteListener {
        void onComplete();
    }

    public interface OnPlayerErrorListener {
        void onError();
    }
}
