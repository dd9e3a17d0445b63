/*
 * Decodes a time range of a file's audio track through AudioCutDecoder and writes the PCM,
 * converting the channel count if needed, to a temporary file beside the output. When decoding
 * ends, the temp file is renamed to the output if the sample rate already matches. Otherwise it is
 * resampled into the output through PcmResampleWorker and then deleted. prepare must succeed
 * before start; waitUntilFinished blocks on the decoder and cancel stops it. Progress sent to
 * OnAudioResampleListener covers decoding alone, or decoding for the first half and resampling for
 * the second.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.transcode.cut.AudioCutDecoder;
import com.garbeto.media.shortvideo.transcode.resample.PcmResampleWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AudioDecodeResampler {

    public interface OnAudioResampleListener {

        void onProgress(float progress);

        void onFinished();

        void onError();
    }

    private String inputPath;
    private String outputPath;
    private String tempPath;
    private int targetSampleRate;
    private int targetChannelCount;
    /**
     * Range bounds in milliseconds; start converts them to microseconds for the cut decoder.
     */
    private long startTimeMs = 0;
    private long endTimeMs;

    private OnAudioResampleListener resampleListener;

    private MediaExtractor extractor;
    private MediaFormat trackFormat;
    private MediaCodec decoder;
    private AudioCutDecoder cutDecoder;
    private FileOutputStream outputStream;
    private CountOutputStream countingStream;
    /**
     * Rate and channel count of the decoded PCM. They are set from the track format in prepare and
     * overwritten whenever the decoder reports a new output format.
     */
    private int sampleRate;
    private int channelCount;
    private boolean needResample;
    /**
     * Set only after a successful resample, so waitUntilFinished returns at once only in that
     * case.
     */
    private boolean done;
    private boolean prepared;

    public AudioDecodeResampler(String inputPath, String outputPath, int targetChannelCount, int targetSapleRate,
                                long start, long end) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.tempPath = outputPath + ".tmp";
        this.targetSampleRate = targetSapleRate;
        this.targetChannelCount = targetChannelCount;
        this.startTimeMs = start;
        this.endTimeMs = end;
    }

    public void prepare() {
        // prepared stays false on every failure path, and start checks it before doing anything.
        prepared = false;
        int trackIndex = -1;
        try {
            extractor = MediaUtils.createExtractor(inputPath);
            trackIndex = MediaUtils.selectAudioTrack(extractor);
        } catch (Exception e) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
        }

        // trackIndex is still -1 here if creating the extractor or selecting the track threw, so
        // both failures share this exit.
        if (trackIndex == -1) {
            Logger.info("AudioDecodeResampler", "prepare fail, no track");
            return;
        }

        trackFormat = extractor.getTrackFormat(trackIndex);

        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Only the sample rate decides resampling; a channel-count mismatch is handled per chunk
        // in onAudioDecode.
        needResample = sampleRate != targetSampleRate;
        MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "compose-mf"
                , trackFormat.toString());

        String mime = MediaUtils.getMime(trackFormat);
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(trackFormat, null, null, 0);
        } catch (Exception e) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
            // decoder is non-null here only when creation succeeded and configure threw, so the
            // half-built codec is released.
            if (decoder != null) {
                decoder.release();
            }
            Logger.error("AudioDecodeResampler", "prepareAudioDecoder fail, can not init audio decode MediaCodec");
            return;
        }

        prepared = true;

    }

    public void start() {
        if (!prepared) {
            Logger.info("AudioDecodeResampler", "Resampler haven't prepared before.");
            return;
        }

        cutDecoder = new AudioCutDecoder(decoder, extractor);
        cutDecoder.setListener(decodeListener);
        // Milliseconds become microseconds; for example 2000 ms becomes 2,000,000.
        cutDecoder.cutRange(startTimeMs * 1000, endTimeMs * 1000);
        cutDecoder.setLoop(false);

        File tempFile = new File(tempPath);
        try {
            // Deleting first means each run starts from an empty temp file instead of appending to
            // old data.
            tempFile.delete();
            tempFile.createNewFile();
        } catch (IOException e) {
            Logger.error("AudioDecodeResampler", "create file [" + tempPath
                    + "] error:" + Log.getStackTraceString(e));
            return;
        }
        try {
            outputStream = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            Logger.error("AudioDecodeResampler", "open file ["
                    + tempPath + "] error:" + Log.getStackTraceString(e));
            return;
        }

        // The decoder starts only once the temp stream is open; an earlier return leaves it
        // unstarted, and no listener callback fires.
        cutDecoder.start();
        done = false;

    }

    public void cancel() {
        // countingStream is set only once finishResample opens the output; before that, cancel
        // just stops the decoder.
        if (countingStream != null) {
            try {
                countingStream.close();
            } catch (IOException e) {
            }
        }

        if (cutDecoder != null) {
            cutDecoder.stopAndJoin();
        }
    }

    public void waitUntilFinished() {
        // done is set only by a finished resample, so in the rename case this still waits on the
        // cut decoder.
        if (done) return;

        if (cutDecoder != null) {
            cutDecoder.waitUntilFinished();
        }
    }

    public void setResampleListener(OnAudioResampleListener resampleListener) {
        this.resampleListener = resampleListener;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * 把临时PCM文件重采样到目标采样率，写入输出文件，最后删除临时文件
     */
    private void finishResample() {

        File outputFile = null;

        FileInputStream inputStream = null;
        try{
            File inFile = new File(tempPath);
            outputFile = new File(outputPath);
            inputStream = new FileInputStream(inFile);
            // The expected output size scales with the rate ratio. For example, 1,000,000 bytes
            // resampled from 44100 to 48000 Hz gives 1,088,435 after long division.
            final long estimatedSize = inFile.length() * targetSampleRate / sampleRate;
            boolean created = true;
            try {
                outputFile.delete();
                outputFile.createNewFile();
            } catch (IOException e) {
                Logger.error("AudioDecodeResampler", "create file [" + outputPath
                        + "] error:" + Log.getStackTraceString(e));
                created = false;

            }
            if (created) {
                boolean inited = true;
                try {
                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                    countingStream = new CountOutputStream(outputStream);
                    countingStream.setCountListener(new CountOutputStream.OnOutputCountListener() {
                        @Override
                        public void onCount(long count) {
                            if (resampleListener != null) {
                                //0.5F 是生成了一半
                                resampleListener.onProgress(0.5F + (float) (count / (double) estimatedSize / 2.0D));
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    Logger.error("AudioDecodeResampler", "open file ["
                            + outputPath + "] error:" + Log.getStackTraceString(e));
                    inited = false;
                }

                if (inited) {
                   // onFinished and done follow directly once the constructor returns, with no
                   // further call on the worker.
                   new PcmResampleWorker(inputStream, countingStream, sampleRate,
                            targetSampleRate, 2, 2, targetChannelCount,  Integer.MAX_VALUE, 0.0, 0,
                            true);

                    if (resampleListener != null) {
                        resampleListener.onFinished();
                    }
                    done = true;
                }
            }

        } catch (Exception e) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
            if (resampleListener != null) {
                resampleListener.onError();
            }
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (countingStream != null) {
                try {
                    countingStream.flush();
                    countingStream.close();
                } catch (IOException e) {
                }
            }
            // The temp file is deleted on every path, success or failure.
            File tempFile = new File(tempPath);
            tempFile.delete();
        }

    }

    private DecodeListener decodeListener = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {

            ((Buffer) byteBuffer).position(info.offset);
            ((Buffer) byteBuffer).limit(info.offset + info.size);
            byte[] outputBytes = new byte[info.size];
            byteBuffer.get(outputBytes);

            if (resampleListener != null) {
                // Fraction of the range decoded, taken from the presentation time in microseconds.
                // With start 2000 ms and end 12000 ms, a chunk at 5,000,000 us gives 0.5, halved
                // to 0.25 when resampling follows.
                double progress = (double) info.presentationTimeUs
                        / (double) (endTimeMs * 1000L - startTimeMs * 1000L);

                if (needResample) {
                    //需要重采样时，解码只占总进度的前一半
                    resampleListener.onProgress((float) (progress / 2.0));
                } else {
                    resampleListener.onProgress((float) progress);
                }

            }
            // Both sides are passed as 16-bit samples, so the conversion assumes 16-bit PCM from
            // the decoder.
            if (channelCount != targetChannelCount) {
                outputBytes = AudioConverter.convertChannels(outputBytes,
                        channelCount, 16,
                        targetChannelCount, 16);
            }
            try {
                // A failed write is only logged; decoding continues and the lost bytes are not
                // reported.
                outputStream.write(outputBytes);
            } catch (IOException e) {
                Logger.error("AudioDecodeResampler", "write pcm data error:" + Log.getStackTraceString(e));
            }

        }

        @Override
        public void onDecodeFinished(boolean stopped) {
            Logger.info("AudioDecodeResampler", "audio decode finished, mResample:" + needResample);
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
            }

            // AudioCutDecoder passes true when a stop was requested (cancel), so the temp file may
            // hold only part of the range and is dropped.
            if (stopped) {
                new File(tempPath).delete();
                if (resampleListener != null) {
                    resampleListener.onError();
                }
                return;
            }

            // needResample reflects the latest decoder format, because onAudioFormatChanged may
            // have changed it after prepare.
            if (needResample) {
                finishResample();
            } else {
                //不需要重采样，临时文件就是结果
                new File(tempPath).renameTo(new File(outputPath));
                if (resampleListener != null) {
                    resampleListener.onFinished();
                }
            }

        }

        @Override
        public void onAudioFormatChanged(MediaFormat newFormat) {
            // Later chunks and finishResample use these values, so a mid-stream format change
            // affects channel conversion and the resampling ratio.
            sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Logger.info("AudioDecodeResampler",
                    "audio format changed:mAudioSampleRate=" + sampleRate
                            + ", mAudioChannelCount=" + channelCount);
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode")
                    , "compose-mf-chg", newFormat.toString());
            needResample = sampleRate != targetSampleRate;

        }
    };
}
