/*
 * Produces the audio track for a cut and hands it to an AudioTransformerListener. By default a
 * thread copies each segment's compressed samples from the extractor and shifts their times to
 * close the gaps. At a speed below 0.9, or in synchronous mode, it instead decodes the segments
 * with AudioCutDecoder, changes the PCM speed if needed, and re-encodes through AudioEncoder,
 * whose output goes to the same listener. setSegments or cutRange must come before setListener and
 * start, since setSegments creates the thread that setListener configures. The encoder is built
 * lazily from the format the decoder reports.
 */
package com.garbeto.media.shortvideo.transcode.cut;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.EncodeListener;
import com.garbeto.media.shortvideo.transcode.AudioConverter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Cuts audio segments. Samples are passed through as they are, unless the speed changes
 * or synchronous mode is on; then they are decoded and encoded again.
 */
@TargetApi(18)
public class AudioCutTransformer {

    private MediaExtractor extractor;
    private AudioExtractThread extractThread;
    private AudioTransformerListener listener;
    /**
     * Used by both paths; the decode path reads the first element as its time base, so the list
     * must not be empty there.
     */
    private ArrayList<CutSegment> segments;
    private MediaFormat trackFormat;
    /**
     * Set when the decoder or encoder cannot be prepared; it keeps startCutDecoder from running.
     */
    private boolean failed = false;
    /**
     * Only setSpeed turns this on, and nothing turns it off: 0.5 enables it, while 1.0 or 1.5
     * leave it off.
     */
    private boolean changeSpeed = false;
    private boolean synchronous = false;
    private AudioCutDecoder cutDecoder;
    private AudioEncoder audioEncoder;
    /**
     * Start from the track format and are replaced by the decoder's output format; prepareEncoder
     * builds the encode format from them.
     */
    private int channelCount;
    private int sampleRate;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private MediaFormat encodeFormat;
    /**
     * Both decode callbacks call prepareEncoder and startEncoder, so these flags keep the encoder
     * to a single configure and start.
     */
    private boolean encoderPrepared = false;
    private boolean encoderStarted = false;
    private float speed = 1.0f;

    public AudioCutTransformer(MediaExtractor ext, MediaFormat format) {
        extractor = ext;
        trackFormat = format;
    }

    public void cutRange(long startTimeUS, long endTimeUs) {
        ArrayList<CutSegment> list = new ArrayList<>();
        list.add(new CutSegment(startTimeUS, endTimeUs));
        setSegments(list);
    }

    /**
     * Each call builds a new extract thread over the list; it must come before setListener, which
     * uses that thread.
     */
    public void setSegments(ArrayList<CutSegment> list) {
        segments = list;
        extractThread = new AudioExtractThread(extractor, trackFormat, segments);
    }

    public void setListener(AudioTransformerListener l) {
        listener = l;
        extractThread.setListener(l);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (this.speed < 0.9f) {
            changeSpeed = true;
        }
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public void start() {
        // Decode and re-encode when the speed changes or in synchronous mode, otherwise copy samples.
        if (changeSpeed || synchronous) {
            // If this fails, failed is set, the listener is told the run stopped (no audio comes),
            // and startCutDecoder returns at once.
            prepareDecoder();
            if (failed && listener != null) {
                listener.onAudioFinished(true);
            }
            startCutDecoder();
        } else {
            extractThread.start();
        }
    }

    /**
     * Any failure here only sets failed; start then reports a stopped finish and never starts the
     * decoder.
     */
    private void prepareDecoder() {
        int audioTrackIndex;
        try {
            audioTrackIndex = MediaUtils.selectAudioTrack(extractor);
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            failed = true;
            return;
        }
        if (audioTrackIndex == -1) {
            Logger.debug("AudioTransformer", "prepareDecoder fail, no track");
            failed = true;
            return;
        }
        // The chosen track's format replaces the one given to the constructor, and its channel
        // count and sample rate seed the encoder settings.
        trackFormat = extractor.getTrackFormat(audioTrackIndex);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        String mime = MediaUtils.getMime(trackFormat);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            // Configured with no surface, so decoded PCM comes back in output buffers.
            decoder.configure(trackFormat, null, null, 0);
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            // createDecoderByType can throw before decoder is assigned, so release only what was
            // created.
            if (decoder != null) {
                decoder.release();
            }
            Logger.debug("AudioTransformer", "prepareDecoder fail, can not init audio decode MediaCodec");
            failed = true;
        }
    }

    /**
     * Returns early after a success; after a failure encoderPrepared stays false, so the next
     * decoded buffer tries again.
     */
    private void prepareEncoder() {
        if (encoderPrepared) return;
        encodeFormat = MediaUtils.createAudioFormat(MediaUtils.buildAudioConfig(sampleRate, channelCount));
        String encodeMime = MediaUtils.getMime(encodeFormat);
        try {
            encoder = MediaCodec.createEncoderByType(encodeMime);
            encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderPrepared = true;
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            if (encoder != null) {
                encoder.release();
            }
            Logger.debug("AudioTransformer", "prepareEncoder fail, can not init encode MediaCodec");
            failed = true;
        }
    }

    /**
     * The decoder reads from the same extractor the pass-through thread would use, with looping
     * off.
     */
    private void startCutDecoder() {
        if (failed) return;
        cutDecoder = new AudioCutDecoder(decoder, extractor);
        cutDecoder.setListener(decodeListener);
        cutDecoder.setSegments(segments);
        cutDecoder.setLoop(false);
        cutDecoder.start();
    }

    /**
     * Does nothing if already started or if preparation failed; encoderStarted then stays false
     * and decoded data is dropped.
     */
    private void startEncoder() {
        if (encoderStarted || !encoderPrepared) return;
        audioEncoder = new AudioEncoder(encoder, encodeFormat);
        audioEncoder.setEncodeListener(encodeListener);
        audioEncoder.start();
        encoderStarted = true;
    }

    /**
     * Only the pass-through thread is told to stop; the decode path is not affected.
     */
    public void stop() {
        extractThread.setStopRequested(true);
    }

    private DecodeListener decodeListener = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
            // The encoder is prepared on the first buffer if a format change did not already do
            // it; without a started encoder the buffer is dropped.
            prepareEncoder();
            startEncoder();
            if (!encoderStarted) return;
            // Copies just the valid region out of the codec buffer, because AudioCutDecoder
            // releases that buffer as soon as this callback returns.
            byteBuffer.position(info.offset);
            byteBuffer.limit(info.offset + info.size);
            byte[] bytes = new byte[info.size];
            byteBuffer.get(bytes);
            if (changeSpeed) {
                // The converted array can differ in length, so the new buffer is sized from the
                // returned array.
                bytes = AudioConverter.changeSpeed(bytes, bytes.length, speed);
            }
            ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
            buffer.position(0);
            buffer.limit(bytes.length);
            buffer.put(bytes);
            // flip leaves position 0 and limit at the byte count, ready for the encoder to read.
            buffer.flip();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Flags are kept, so the decoder's end-of-stream flag reaches the encoder. The decoder
            // counts time from 0; adding the first segment's start gives the times the
            // pass-through path and the video keep.
            bufferInfo.set(0, bytes.length, info.presentationTimeUs + segments.get(0).startUs,
                    info.flags);
            audioEncoder.enqueueInput(buffer, bufferInfo);
        }

        @Override
        public void onDecodeFinished(boolean isStopped) {
            Logger.debug("AudioTransformer", "audio decode finished.");
            // Without an encoder no encode-finished callback follows, so the listener is told
            // here that the run stopped.
            if (!encoderStarted && listener != null) {
                listener.onAudioFinished(true);
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat mediaFormat) {
            Logger.debug("AudioTransformer", "on decode format change=" + mediaFormat);
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"),
                    "audio-for-chg", mediaFormat.toString());
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            prepareEncoder();
            startEncoder();
        }
    };

    /**
     * Relays encoder output, completion and format to the transformer's listener.
     */
    private EncodeListener encodeListener = new EncodeListener() {
        @Override
        public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (listener != null) {
                listener.onAudioData(buffer, info);
            }
        }

        @Override
        public void onEncodeFinished(boolean isStopped) {
            Logger.debug("AudioTransformer", "audio encode finished.");
            if (listener != null) {
                listener.onAudioFinished(isStopped);
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {
            Logger.debug("AudioTransformer", "on encode format change=" + mediaFormat);
            if (listener != null) {
                listener.onAudioFormatChange(mediaFormat);
            }
        }
    };

    /**
     * On the pass-through path the data is compressed samples from the extractor; on the decode
     * path it is encoder output.
     */
    public interface AudioTransformerListener {
        void onAudioData(ByteBuffer outputBuffer, MediaCodec.BufferInfo info);
        void onAudioFinished(boolean stopped);
        void onAudioFormatChange(MediaFormat format);
    }

    /**
     * Copies compressed samples of each segment straight to the listener, with no codec involved.
     */
    private static class AudioExtractThread extends Thread {
        private MediaExtractor extractor;
        private MediaFormat format;
        private MediaCodec.BufferInfo bufferInfo;
        private boolean stopRequested;
        private AudioTransformerListener listener;
        private ArrayList<CutSegment> segments;

        AudioExtractThread(MediaExtractor ext, MediaFormat fmt, ArrayList<CutSegment> list) {
            extractor = ext;
            format = fmt;
            segments = list;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean requested) {
            stopRequested = requested;
        }

        void setListener(AudioTransformerListener l) {
            listener = l;
        }

        @Override
        public void run() {
            // The track format is sent before any sample, so the listener can set up its track
            // first.
            if (listener != null) {
                listener.onAudioFormatChange(format);
            }
            long lastEndUs = 0;
            long totalGap = 0;
            for (int i = 0; i < segments.size(); i++) {
                CutSegment segment = segments.get(i);
                long startUs = segment.startUs;
                long endUs = segment.endUs;
                long gap = 0;
                if (i != 0) {
                    // Later segments are shifted back by the sum of all gaps before them.
                    // With [0, 2 s] and [5 s, 7 s] the gap is 3 s, and a sample at 5.1 s is
                    // reported at 2.1 s. The first segment keeps its source times.
                    totalGap += startUs - lastEndUs;
                    gap = totalGap;
                }
                boolean isLast = i == segments.size() - 1;
                // True means the stream ended, a stop was seen, or the last segment finished, so
                // no later segment is read.
                if (extractSegment(startUs, endUs, isLast, gap)) break;
                lastEndUs = endUs;
            }
        }

        private boolean extractSegment(long start, long end, boolean last, long gap) {
            long audioTime = 0;
            boolean isEndOfStream = false;
            extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Every sample is read into this one 5,120-byte buffer, and the listener gets it and
            // the shared bufferInfo each time, so it must use them before returning.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 5);
            while (!isEndOfStream) {
                int sampleSize = extractor.readSampleData(buffer, 0);
                audioTime = extractor.getSampleTime();
                bufferInfo.size = sampleSize;
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = audioTime;
                // Samples before start, read because the seek went to an earlier sync sample, are
                // not passed on.
                if (listener != null && audioTime >= start) {
                    bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - gap;
                    listener.onAudioData(buffer, bufferInfo);
                }
                // The end of the source or a stop ends the whole run, and the listener learns
                // which one it was.
                if (!extractor.advance() || stopRequested) {
                    if (listener != null) {
                        listener.onAudioFinished(stopRequested);
                    }
                    return true;
                }
                // Reading goes on while samples are at or before end; the first later sample
                // either finishes the last segment or returns false so run moves to the next.
                if (audioTime <= end) continue;
                if (last) {
                    if (listener != null) {
                        listener.onAudioFinished(stopRequested);
                    }
                    return true;
                } else {
                    break;
                }
            }
            return false;
        }
    }
}
