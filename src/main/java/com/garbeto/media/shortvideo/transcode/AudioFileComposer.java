/*
 * Mixes a source file's audio track with background music and re-encodes the result. prepare()
 * builds a decoder for the extractor's audio track, and start() runs it over the first durationMs
 * with looping switched on. When the decoder first reports a format or a buffer, the music is
 * resampled into a cache file at the source's rate and channel count, and the code waits on the
 * resampler. The encoder is then made and started once, either from the resampler's callbacks or
 * from the first decoded buffer, whichever comes first. Each decoded PCM buffer is mixed with an
 * equal-sized slice of the cached music, read round and round, and enqueued to the encoder. The
 * encoder's output and progress go to the compose listener.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.EncodeListener;
import com.garbeto.media.shortvideo.effect.EffectInfo;
import com.garbeto.media.shortvideo.transcode.cut.AudioCutDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioFileComposer {
    private static final String TAG = "AudioComposerFile";
    private Context context;
    private MediaExtractor extractor;
    private MediaCodec decodeCodec;
    private MediaFormat decodeFormat;
    private String resampledPath;
    private FileInputStream resampledInput;
    private MediaCodec encodeCodec;
    private MediaFormat encodeFormat;
    private AudioComposer.AudioComposeListener composeListener;
    private AudioCutDecoder decoder;
    private AudioEncoder encoder;
    private AudioDecodeResampler resampler;
    /**
     * Goes INIT, then PREPARED, then RUNNING, and ends FINISHED or INTERRUPT. ERROR comes from a
     * failed setup step. start() proceeds only from PREPARED, and stop() acts only in RUNNING.
     */
    private AudioComposer.ComposeState state;
    /**
     * Read first from the decoder's track format and overwritten on each decoder format change.
     * The resampler and encoder use the values current when each is first prepared.
     */
    private int sampleRate;
    private int channelCount;
    private long durationMs;
    private EffectInfo bgMusic;
    private float sourceVolume = 1.0f;
    private float bgMusicVolume = 1.0f;
    /**
     * These flags make preparing and starting the resampler and encoder happen once, since the
     * decode callbacks and the resampler callbacks both try them.
     */
    private boolean resamplerReady = false;
    private boolean resamplerStarted = false;
    private boolean encoderReady = false;
    private boolean encodeStarted = false;

    /**
     * Resampling counts as the first half of overall progress, so p is halved. Both endings,
     * success or error, move on to encoding; if the cache file is left empty, the source is
     * encoded without music.
     */
    private AudioDecodeResampler.OnAudioResampleListener resampleListener = new AudioDecodeResampler.OnAudioResampleListener() {
        @Override
        public void onProgress(float p) {
            Logger.d(TAG, "resample progress:" + p);
            if (composeListener != null) {
                composeListener.onProgress(p / 2);
            }
        }

        @Override
        public void onFinished() {
            Logger.d(TAG, "resample finished.");
            prepareEncoder();
            startEncoding();
        }

        @Override
        public void onError() {
            Logger.e(TAG, "resample error.");
            prepareEncoder();
            startEncoding();
        }
    };

    private DecodeListener decodeListener = new DecodeListener() {
        // Timestamp of the last buffer sent to the encoder, reused for the end-of-stream buffer.
        private long lastPresentationTimeUs;

        @Override
        public void onAudioFormatChanged(MediaFormat mediaFormat) {
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Logger.d(TAG, "audio format changed:mAudioSampleRate=" + sampleRate + ", mAudioChannelCount=" + channelCount);
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "compose-af-chg", mediaFormat.toString());
            // Each call is flag-guarded: the resampler is prepared once and started once, while
            // the wait runs every time.
            prepareResampler();
            startResampler();
            waitForResampler();
        }

        @Override
        public void onAudioDecode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            prepareResampler();
            startResampler();
            waitForResampler();
            // Music that could not be resampled at all brings neither resample callback, so the
            // encoder is made here then and the source is encoded without music.
            prepareEncoder();
            startEncoding();
            // Narrows the buffer to the decoder's valid region, so exactly bufferInfo.size bytes
            // are copied out.
            byteBuffer.position(bufferInfo.offset);
            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] data = new byte[bufferInfo.size];
            byteBuffer.get(data);
            // Converts 16-bit PCM from the source channel count to the encoder's.
            byte[] resampledData = AudioConverter.convert(data, channelCount, 16, encodeFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 16);
            // Music is read in the same byte count as the converted source, so both mix sample for
            // sample. For example, a 4096-byte source buffer takes 4096 bytes of music.
            byte[] resampledLeft = new byte[resampledData.length];
            int length = 0;
            try {
                if (resampledInput != null) {
                    // Fill the buffer from the resampled music, starting the file over when it ends
                    while (true) {
                        int readLen = resampledInput.read(resampledLeft, length, resampledLeft.length - length);
                        if (readLen == -1) {
                            resampledInput.close();
                            File file = new File(resampledPath);
                            if (file.length() > 0) {
                                resampledInput = new FileInputStream(file);
                            }
                            // The read repeats on the reopened stream. The loop leaves only once
                            // the buffer is full, so the file's tail is followed by bytes from its
                            // start.
                            continue;
                        }
                        length += readLen;
                        if (length >= resampledLeft.length) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Logger.e(TAG, Log.getStackTraceString(e));
            }
            // length stays 0 when no music stream is open or reading failed at once; the converted
            // source then goes to the encoder unmixed.
            if (length > 0) {
                resampledData = AudioConverter.mix(resampledData, resampledLeft, resampledData.length, length, sourceVolume, bgMusicVolume);
            }
            // The mixed bytes go into a fresh heap buffer, which is flipped to span them from
            // position 0. It is sent with the source buffer's timestamp and flags.
            ByteBuffer outputByteBuf = ByteBuffer.allocate(resampledData.length);
            outputByteBuf.position(0);
            outputByteBuf.limit(resampledData.length);
            outputByteBuf.put(resampledData);
            outputByteBuf.flip();
            MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
            outBufferInfo.set(0, resampledData.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
            encoder.enqueueInput(outputByteBuf, outBufferInfo);
        }

        @Override
        public void onDecodeFinished(boolean interrupted) {
            Logger.d(TAG, "audio decode finished.");
            // The end of input is signalled with a one-byte zero buffer flagged END_OF_STREAM, at
            // the last timestamp that was sent.
            ByteBuffer inputByteBuf = ByteBuffer.allocate(1);
            inputByteBuf.position(0);
            inputByteBuf.put((byte) 0);
            inputByteBuf.flip();
            MediaCodec.BufferInfo inputBufferInfo = new MediaCodec.BufferInfo();
            inputBufferInfo.set(0, 1, lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            encoder.enqueueInput(inputByteBuf, inputBufferInfo);
        }
    };

    private EncodeListener encodeListener = new EncodeListener() {
        // Output timestamps are kept rising for the listener. One that falls behind the previous
        // is moved to 10 us past it, so 1000 after 1500 is sent as 1510.
        private long lastPresentationTimeUs;

        @Override
        public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
            if (composeListener != null) {
                if (bi.presentationTimeUs < lastPresentationTimeUs) {
                    bi.presentationTimeUs = lastPresentationTimeUs + 10;
                }
                lastPresentationTimeUs = bi.presentationTimeUs;
                composeListener.onAudioCompose(bb, bi);
                // Encoding maps onto the second half of progress: durationMs * 1000 is the span in
                // microseconds, and doubling it halves the fraction. For example, durationMs 10000
                // and a timestamp of 5,000,000 us give 0.25 + 0.5 = 0.75.
                float progress = (((float) bi.presentationTimeUs) / (durationMs * 2000)) + 0.5f;
                Logger.d(TAG, "onAudioEncode progress:" + progress);
                composeListener.onProgress(progress);
            }
        }

        @Override
        public void onEncodeFinished(boolean interrupted) {
            if (interrupted) {
                state = AudioComposer.ComposeState.INTERRUPT;
            } else {
                state = AudioComposer.ComposeState.FINISHED;
            }
            if (composeListener != null) {
                composeListener.onFinished(interrupted);
            }
            Logger.d(TAG, "compose encode finished.");
        }

        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {
            Logger.d(TAG, "compose encode onAudioFormatChange format:" + mediaFormat);
            if (composeListener != null) {
                composeListener.onAudioFormatChange(mediaFormat);
            }
        }
    };

    public AudioFileComposer(Context context, MediaExtractor extractor, EffectInfo bgMusic, long durationMs) {
        this.context = context;
        this.extractor = extractor;
        this.bgMusic = bgMusic;
        this.durationMs = durationMs;
        state = AudioComposer.ComposeState.INIT;
    }

    public void setComposeListener(AudioComposer.AudioComposeListener listener) {
        this.composeListener = listener;
    }

    public void setVolumes(float sourceVolume, float bgMusicVolume) {
        this.sourceVolume = sourceVolume;
        this.bgMusicVolume = bgMusicVolume;
    }

    public void prepare() {
        Logger.d(TAG, "Prepare.");
        prepareDecoder();
    }

    /**
     * Sets PREPARED only when an audio track exists and a decoder for its MIME type is created and
     * configured; otherwise ERROR, which makes start() return without decoding. The rate and
     * channel count read here are the starting values for the resampler and encoder.
     */
    private void prepareDecoder() {
        int audioTrackIndex = -1;
        try {
            audioTrackIndex = MediaUtils.selectAudioTrack(extractor);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
        if (audioTrackIndex == -1) {
            Logger.d(TAG, "prepareAudioDecoder fail, no track");
            state = AudioComposer.ComposeState.ERROR;
            return;
        }
        decodeFormat = extractor.getTrackFormat(audioTrackIndex);
        sampleRate = decodeFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = decodeFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        String mime = MediaUtils.getMime(decodeFormat);
        try {
            decodeCodec = MediaCodec.createDecoderByType(mime);
            decodeCodec.configure(decodeFormat, null, null, 0);
            state = AudioComposer.ComposeState.PREPARED;
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            if (decodeCodec != null) {
                decodeCodec.release();
            }
            Logger.d(TAG, "prepareAudioDecoder fail, can not init audio decode MediaCodec");
            state = AudioComposer.ComposeState.ERROR;
            return;
        }
    }

    /**
     * Resamples bgMusic.label, from startPts to endPts, into a new cache file at the source's
     * current channel count and sample rate. No music, no cache file or a failed prepare sets
     * ERROR and leaves resamplerReady false. Later decode callbacks call it again, but return
     * early once ERROR is set.
     */
    private void prepareResampler() {
        if (resamplerReady) {
            return;
        }
        if (bgMusic == null) {
            state = AudioComposer.ComposeState.ERROR;
            return;
        }
        if (state == AudioComposer.ComposeState.ERROR) {
            return;
        }
        File file = BitmapLoader.createCacheFile(context);
        if (file != null) {
            resampledPath = file.getAbsolutePath();
            resampler = new AudioDecodeResampler(bgMusic.label, resampledPath, channelCount, sampleRate,
                    bgMusic.startPts, bgMusic.endPts);
            resampler.setResampleListener(resampleListener);
            resampler.prepare();
            if (!resampler.isPrepared()) {
                state = AudioComposer.ComposeState.ERROR;
            } else {
                resamplerReady = true;
            }
        } else {
            state = AudioComposer.ComposeState.ERROR;
        }
    }

    private void prepareEncoder() {
        if (encoderReady) {
            return;
        }
        // A music failure leaves ERROR too; only an encoder that already failed is not tried again.
        if (state == AudioComposer.ComposeState.ERROR && encodeFormat != null) {
            return;
        }
        // Built from the source's current rate and channel count, and the mix step converts each
        // buffer to this format's channel count.
        encodeFormat = MediaUtils.createAudioFormat(MediaUtils.buildAudioConfig(sampleRate, channelCount));
        String mime = MediaUtils.getMime(encodeFormat);
        try {
            encodeCodec = MediaCodec.createEncoderByType(mime);
            encodeCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderReady = true;
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            if (encodeCodec != null) {
                encodeCodec.release();
            }
            Logger.d(TAG, "prepareEncoder fail, can not init encode MediaCodec");
            state = AudioComposer.ComposeState.ERROR;
            return;
        }
    }

    /**
     * Needs a successful prepare() first. Only decoding starts here; the resampler and encoder
     * follow from decoder and resampler callbacks.
     */
    public void start() {
        Logger.d(TAG, "Start. mDuration=" + durationMs + ", mBgMusic.startTime=" + bgMusic.startPts +
                ", mBgMusic.endTime=" + bgMusic.endPts);
        if (state != AudioComposer.ComposeState.PREPARED) {
            Logger.d(TAG, "Composer haven't prepared before.");
            return;
        }
        startDecoding();
        state = AudioComposer.ComposeState.RUNNING;
    }

    /**
     * Acts only while RUNNING: it cancels the resampler, stops and joins the decoder, then
     * finishes the encoder with true.
     */
    public void stop() {
        if (state != AudioComposer.ComposeState.RUNNING) {
            return;
        }
        Logger.d(TAG, "Audio compose stop.");
        if (resampler != null) {
            resampler.cancel();
        }
        if (decoder != null) {
            decoder.stopAndJoin();
        }
        if (encoder != null) {
            encoder.finish(true);
        }
    }

    private void startDecoding() {
        decoder = new AudioCutDecoder(decodeCodec, extractor);
        decoder.setListener(decodeListener);
        // The range is in microseconds, durationMs * 1000, and the decoder runs over it with
        // looping switched on.
        decoder.cutRange(0, durationMs * 1000);
        decoder.setLoop(true);
        decoder.start();
    }

    private void startResampler() {
        if (resamplerStarted) {
            return;
        }
        // When prepareResampler failed there is no resampler, so the flag stays false and nothing
        // starts.
        if (resampler != null) {
            resampler.start();
            resamplerStarted = true;
        }
    }

    /**
     * Creates the encoder and opens the cached music for reading. The file's length is checked at
     * this moment, so music written later is not mixed.
     */
    private void startEncoding() {
        if (encodeStarted) {
            return;
        }
        encoder = new AudioEncoder(encodeCodec, encodeFormat);
        encoder.setEncodeListener(encodeListener);
        try {
            File file = resampledPath == null ? null : new File(resampledPath);
            // Opened only when non-empty. Otherwise, or with no cache file, resampledInput stays
            // null and no music is mixed.
            if (file != null && file.length() > 0) {
                resampledInput = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            if (resampledInput != null) {
                try {
                    resampledInput.close();
                } catch (IOException e1) {
                }
            }
        }
        encoder.start();
        encodeStarted = true;
    }

    /**
     * Waits on the resampler when one exists; with none, as after a music failure, it returns at
     * once.
     */
    private void waitForResampler() {
        if (resampler != null) {
            resampler.waitUntilFinished();
        }
    }
}
