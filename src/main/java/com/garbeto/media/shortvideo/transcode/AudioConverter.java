/*
 * Samples are read as signed 16-bit little-endian values into ints, computed on, and written back
 * clipped to the short range, so sums and gains saturate instead of wrapping. Every method returns
 * a new array, except when convertChannels has nothing to convert.
 */
package com.garbeto.media.shortvideo.transcode;

/**
 * Operations on interleaved little-endian PCM: channel count conversion, gain and mixing. Only
 * 16-bit samples are handled; the bit-depth arguments say so.
 */
public class AudioConverter {

    /**
     * Converts between channel counts: mono is duplicated into every output channel, more
     * channels are averaged down to mono, and other pairs keep the first channels and repeat the
     * last one.
     */
    public static byte[] convertChannels(byte[] data, int srcChannels, int srcBits, int dstChannels, int dstBits) {
        // Equal channel counts, a count of zero or less, or a bit depth other than 16 return the
        // input array itself, unchanged.
        if (srcChannels == dstChannels || srcChannels <= 0 || dstChannels <= 0 || srcBits != 16 || dstBits != 16) {
            return data;
        }
        // Trailing bytes that do not fill a whole frame are dropped; for example, 10 bytes of
        // stereo make 2 frames and 2 leftover bytes.
        int frames = data.length / (2 * srcChannels);
        byte[] out = new byte[frames * 2 * dstChannels];
        for (int f = 0; f < frames; f++) {
            int inBase = f * srcChannels;
            int outBase = f * dstChannels;
            if (dstChannels == 1) {
                int sum = 0;
                for (int c = 0; c < srcChannels; c++) {
                    sum += readSample(data, inBase + c);
                }
                // Integer division truncates toward zero: left 100 and right -3 give 97 / 2 = 48.
                writeSample(out, outBase, sum / srcChannels);
            } else {
                for (int c = 0; c < dstChannels; c++) {
                    // Output channels past the last input channel reuse that channel: stereo to
                    // four channels gives L, R, R, R, and three channels to two keeps the first
                    // two.
                    int source = Math.min(c, srcChannels - 1);
                    writeSample(out, outBase + c, readSample(data, inBase + source));
                }
            }
        }
        return out;
    }

    public static byte[] convert(byte[] data, int srcChannels, int srcBits, int dstChannels, int dstBits) {
        return convertChannels(data, srcChannels, srcBits, dstChannels, dstBits);
    }

    /**
     * Scales the first length bytes by factor (the callers' volume), clipping at full scale. The
     * length of the audio stays the same.
     */
    public static byte[] changeSpeed(byte[] data, int length, float factor) {
        // An odd length drops its last byte.
        int samples = Math.min(length, data.length) / 2;
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            writeSample(out, i, Math.round(readSample(data, i) * factor));
        }
        return out;
    }

    /**
     * Mixes the first lengthB bytes of b into the first lengthA bytes of a, each scaled by its
     * volume, and returns lengthA bytes.
     */
    public static byte[] mix(byte[] a, byte[] b, int lengthA, int lengthB, float volumeA, float volumeB) {
        int samplesA = Math.min(lengthA, a.length) / 2;
        int samplesB = Math.min(lengthB, b.length) / 2;
        byte[] out = new byte[samplesA * 2];
        for (int i = 0; i < samplesA; i++) {
            float value = readSample(a, i) * volumeA;
            // Past the end of b, a is only scaled. For example, samples 1000 and 2000 at volumes
            // 0.5 and 1.0 give 2500.
            if (i < samplesB) {
                value += readSample(b, i) * volumeB;
            }
            writeSample(out, i, Math.round(value));
        }
        return out;
    }

    private static int readSample(byte[] data, int index) {
        // The sign extension from the shift and the short cast make the bytes 0xFF, 0xFF read as
        // -1.
        return (short) ((data[2 * index] & 0xff) | (data[2 * index + 1] << 8));
    }

    private static void writeSample(byte[] data, int index, int value) {
        // Clips rather than wraps, so 40000 is written as 32767.
        if (value > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        } else if (value < Short.MIN_VALUE) {
            value = Short.MIN_VALUE;
        }
        data[2 * index] = (byte) value;
        data[2 * index + 1] = (byte) (value >> 8);
    }
}
