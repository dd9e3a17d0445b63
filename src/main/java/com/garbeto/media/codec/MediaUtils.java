/*
 * Static helpers for Android media pipelines: they find encoders, pick tracks from a
 * MediaExtractor, build MediaFormat and config objects for H.264 and AAC encoding, copy encoder
 * output and write ADTS headers. The video format builders pad sizes to multiples of 16 through
 * alignTo16. On API 21 and later they also ask findEncoder for encoder capabilities to choose a
 * bitrate mode and complexity. The config builders fit a source into size limits, and
 * getSyncSampleTime opens a file and seeks in its first video track. No state is shared between
 * calls.
 */
package com.garbeto.media.codec;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.garbeto.media.audio.AudioRecordFactory;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.sample.EncodedData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaExtractor/MediaCodec工具类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaUtils {
    /**
     * Walks MediaCodecList in its own order, skipping decoders, and returns the first encoder that
     * lists a type equal to mime ignoring case; null means no encoder supports it.
     */
    public static MediaCodecInfo findEncoder(String mime) {
        final int numCodecInfos = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecInfos; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Rounds up to the next multiple of 16 by floating division: 1080 gives ceil(67.5) = 68, so
     * 1088, while 720 stays 720; encoded frames can therefore be slightly larger than requested.
     */
    public static int alignTo16(int value) {
        return (int) Math.ceil(value / 16.0) * 16;
    }

    public static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Selects only the first track whose mime starts with video/ and returns its index, or -1 with
     * nothing selected when there is none.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            if (isVideoFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    public static int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    public static boolean isVideoFormat(MediaFormat format) {
        final String mime = getMime(format);
        return mime.startsWith("video/");
    }

    public static boolean isAudioFormat(MediaFormat format) {
        final String mime = getMime(format);
        return mime.startsWith("audio/");
    }

    /**
     * Readability is checked before any MediaExtractor exists, so an unreadable path throws
     * FileNotFoundException without creating one; on success the caller owns the extractor and
     * must release it.
     */
    public static MediaExtractor createExtractor(String filename) throws IOException {
        final File file = new File(filename);
        if (!file.canRead()) {
            throw new FileNotFoundException("Unable to read " + file);
        }
        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.toString());
        return extractor;
    }

    /**
     * Builds an AVC format fed through an input Surface; config.bitrate is multiplied by 1000, so
     * 3000 becomes 3000000 bits per second.
     */
    public static MediaFormat createVideoFormat(VideoConfig config) {
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaUtils.alignTo16(config.width), MediaUtils.alignTo16(config.height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);

        // CBR is preferred and VBR is the fallback; if the first AVC encoder supports neither, the
        // mode key stays unset and the codec default applies, and complexity is set to the lowest
        // value the encoder allows.
        if (Build.VERSION.SDK_INT >= 21) {
            final MediaCodecInfo codecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codecInfo != null) {
                final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (capabilities != null) {
                    final MediaCodecInfo.EncoderCapabilities encoderCaps = capabilities.getEncoderCapabilities();
                    if (encoderCaps != null) {
                        if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                        } else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                        }
                        final Range<Integer> range = encoderCaps.getComplexityRange();
                        if (range != null) {
                            format.setInteger(MediaFormat.KEY_COMPLEXITY, range.getLower());
                        }
                    }
                }
            }
        }
        return format;
    }

    /**
     * Keeps the source mime and its size padded to 16, but uses dstBitRate times 1000, a fixed 24
     * frames per second and one key frame per second, then tunes the encoder for that mime as
     * createVideoFormat does.
     */
    public static MediaFormat createResizedVideoFormat(MediaFormat src, int dstBitRate) {
        final String mime = src.getString(MediaFormat.KEY_MIME);
        final int srcWidth = src.getInteger(MediaFormat.KEY_WIDTH);
        final int srcHeight = src.getInteger(MediaFormat.KEY_HEIGHT);
        final MediaFormat format = MediaFormat.createVideoFormat(mime, MediaUtils.alignTo16(srcWidth), MediaUtils.alignTo16(srcHeight));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, dstBitRate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (Build.VERSION.SDK_INT >= 21) {
            final MediaCodecInfo codecInfo = findEncoder(mime);
            if (codecInfo != null) {
                final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
                if (capabilities != null) {
                    final MediaCodecInfo.EncoderCapabilities encoderCaps = capabilities.getEncoderCapabilities();
                    if (encoderCaps != null) {
                        if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                        } else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                        }
                        final Range<Integer> range = encoderCaps.getComplexityRange();
                        if (range != null) {
                            format.setInteger(MediaFormat.KEY_COMPLEXITY, range.getLower());
                        }
                    }
                }
            }
        }
        return format;
    }

    /**
     * Only CHANNEL_IN_STEREO yields two channels; any other mask yields one, and the input buffer
     * limit is twice AudioRecordFactory.getMinBufferSize for the same config.
     */
    public static MediaFormat createAudioFormat(AudioConfig config) {
        final int channelCount = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate * 1000);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.sampleRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioRecordFactory.getMinBufferSize(config) * 2);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        return format;
    }

    /**
     * Any channelCount other than 1, including 0, maps to stereo; the fixed bitrate 128 becomes
     * 128000 bits per second in createAudioFormat.
     */
    public static AudioConfig buildAudioConfig(int sampleRate, int channelCount) {
        final AudioConfig.AudioConfigBuilder builder = new AudioConfig.AudioConfigBuilder();
        final int channelConfig = (channelCount != 1) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        builder
                .setSampleRate(sampleRate)
                .setChannelConfig(channelConfig)
                .setBitrate(128);
        return builder.build();
    }

    public static VideoConfig buildFittedVideoConfig(VideoSource videoSource, int maxWidth, int maxHeight, int bitrate, int dstRotation, boolean cropToFill) {
        final VideoConfig.VideoConfigBuilder builder = new VideoConfig.VideoConfigBuilder();
        int srcWidth, srcHeight;
        // For sources rotated 90 or 270 degrees the stored width and height are swapped so fitting
        // works on the displayed shape.
        final int srcRotation = videoSource.getRotation();
        if (srcRotation == 90 || srcRotation == 270) {
            srcWidth = videoSource.getHeight();
            srcHeight = videoSource.getWidth();
        } else {
            srcWidth = videoSource.getWidth();
            srcHeight = videoSource.getHeight();
        }

        final int bigSrc = Math.max(srcWidth, srcHeight);
        final int smallSrc = Math.min(srcWidth, srcHeight);
        final int bigMax = Math.max(maxWidth, maxHeight);
        final int smallMax = Math.min(maxWidth, maxHeight);

        int dstWidth = srcWidth;
        int dstHeight = srcHeight;

        // The long side is compared with the longer limit and the short side with the shorter, so
        // the limits may be given in either orientation; sources already within both limits keep
        // their size and are never upscaled.
        if (bigSrc > bigMax || smallSrc > smallMax) {
            final float bigRatio = (float) bigSrc / (float) bigMax;
            final float smallRatio = (float) smallSrc / (float) smallMax;
            // The larger ratio makes both sides fit. Example: 1000x1000 into 640x480 gives ratios
            // 1.5625 and about 2.083, so the result is 480x480; a displayed 1080x1920 source into
            // 720x1280 gives 1.5 for both, hence 1280x720 before the swap below.
            final float ratio = bigRatio < smallRatio ? smallRatio : bigRatio;

            dstWidth = (int) (bigSrc / ratio);
            dstHeight = (int) (smallSrc / ratio);
            // Sizes are computed long side first, so portrait sources swap back to put the short
            // side in width; the int casts truncate toward zero.
            if (srcWidth < srcHeight) {
                final int temp = dstWidth;
                dstWidth = dstHeight;
                dstHeight = temp;
            }
        }

        // 如果需要90/270度的旋转，交换宽度高度
        if (dstRotation == 90 || dstRotation == 270) {
            // An XOR swap, correct here because dstWidth and dstHeight are separate variables.
            dstWidth ^= dstHeight;
            dstHeight ^= dstWidth;
            dstWidth ^= dstHeight;
        }

        if (cropToFill) {
            final int dstBig = Math.max(dstWidth, dstHeight);
            final int dstSmall = Math.max(dstWidth, dstHeight);
            dstWidth = dstBig;
            dstHeight = dstSmall;
        }


        // The key frame interval is fixed at 1; frame rate is left to the builder's defaults.
        builder
                .setSize(dstWidth, dstHeight)
                .setBitrate(bitrate)
                .setIFrameInterval(1);
        return builder.build();
    }

    /**
     * Sets the size straight to maxWidth x maxHeight, with no fitting or alignment.
     */
    public static VideoConfig buildVideoConfig(VideoSource videoSource, int maxWidth, int maxHeight, int bitrate) {
        final VideoConfig.VideoConfigBuilder builder = new VideoConfig.VideoConfigBuilder();
        builder
                .setSize(maxWidth, maxHeight)
                .setBitrate(bitrate)
                .setIFrameInterval(1);
        return builder.build();
    }

    /**
     * Copies the region [offset, offset + size) of a codec output buffer into a new heap buffer
     * that stays readable after the codec buffer is returned. It moves src's position and limit,
     * so callers reusing src must reset them; the new BufferInfo starts at offset 0 with the same
     * size, timestamp and flags.
     */
    public static EncodedData toEncodedFrame(ByteBuffer src, MediaCodec.BufferInfo srcInfo) {
        final ByteBuffer out = ByteBuffer.allocate(srcInfo.size);
        src.position(srcInfo.offset);
        src.limit(srcInfo.offset + srcInfo.size);
        out.put(src);
        out.flip();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, srcInfo.size, srcInfo.presentationTimeUs, srcInfo.flags);

        final EncodedData data = new EncodedData();
        data.buffer = out;
        data.info = info;
        return data;
    }

    /**
     * Any header length other than 7 leaves the array untouched. The frame length counts the
     * header too and is packed as 13 bits over bytes 3 to 5: sampleSize 371 gives 378, so byte 3
     * gets 378 >> 11 = 0, byte 4 gets (378 & 0x7FF) >> 3 = 47 and byte 5 gets ((378 & 7) << 5) +
     * 0x1F = 95.
     */
    public static void fillAdtsHeader(byte[] header, int sampleRate, int channelCount, int sampleSize) {
        if (header.length != 7) return;

        final int frame = sampleSize + 7;
        final int sampleIndex = MediaUtils.sampleRateToIndex(sampleRate);
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF9;
        // The rate index fills bits 2 to 5 and channel bit 2 lands in bit 0: 44100 Hz stereo gives
        // 0x40 + (4 << 2) + 0 = 0x50.
        header[2] = (byte) (0x40 + (sampleIndex << 2) + (channelCount >> 2));
        header[3] = (byte) (((channelCount & 3) << 6) + (frame >> 11));
        header[4] = (byte) ((frame & 0x7FF) >> 3);
        header[5] = (byte) (((frame & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }

    /**
     * Returns the last sync sample time at or before probeTime, for example 2000000 for a probe of
     * 3500000 with key frames at 0, 2000000 and 4000000 microseconds; a negative time, meaning no
     * sample, falls back to probeTime.
     */
    public static long getSyncSampleTime(final String filename, final long probeTime) throws IOException {
        final MediaExtractor extractor = createExtractor(filename);
        selectVideoTrack(extractor);
        extractor.seekTo(probeTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        final long sampleTime = extractor.getSampleTime();
        extractor.release();
        return (sampleTime >= 0) ? sampleTime : probeTime;
    }

    /**
     * Inclusive: also true when the running API level equals sdk.
     */
    public static boolean isSdkAtMost(int sdk) {
        return Build.VERSION.SDK_INT <= sdk;
    }

    /**
     * Maps the thirteen listed rates to 0 to 12 in falling order; any other rate, even 44000,
     * returns 15.
     */
    public static int sampleRateToIndex(int sampleRate) {
        switch (sampleRate) {
            case 96000:
                return 0;
            case 88200:
                return 1;
            case 64000:
                return 2;
            case 48000:
                return 3;
            case 44100:
                return 4;
            case 32000:
                return 5;
            case 24000:
                return 6;
            case 22050:
                return 7;
            case 16000:
                return 8;
            case 12000:
                return 9;
            case 11025:
                return 10;
            case 8000:
                return 11;
            case 7350:
                return 12;
        }
        return 15;
    }
}
