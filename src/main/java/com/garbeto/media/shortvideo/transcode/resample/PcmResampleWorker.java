/*
 * Reads up to length bytes, turns them into float frames, and writes rounded, clipped shorts; with
 * equal rates it only copies, applying the gain. Resampling keeps a sliding window of input
 * frames. Each output frame, at fractional input position p, sums the 2*reach neighbours of
 * floor(p), each weighted by the kernel at its distance from p. Output is written whenever the
 * write buffer fills, and the remainder is written and flushed at the end.
 */
package com.garbeto.media.shortvideo.transcode.resample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts a stream of interleaved little-endian 16-bit PCM from one sample rate to another with
 * a windowed-sinc (Blackman) interpolator, low-passed at the lower Nyquist frequency. The work
 * runs inside the constructor, which returns once the input is used up or length bytes were read.
 */
public class PcmResampleWorker {
    /**
     * Taps on each side of an output position at full bandwidth; the count is widened by 1/cutoff
     * when downsampling.
     */
    private static final int HALF_TAPS = 16;
    private static final int READ_FRAMES = 4096;

    private final InputStream input;
    private final OutputStream output;
    private final int channels;
    private final double gain;

    /**
     * srcBytes and dstBytes are bytes per sample and must be 2. attenuation is in dB. dither and
     * twoPass are accepted for the caller's settings; output samples are rounded and clipped.
     */
    public PcmResampleWorker(InputStream input, OutputStream output, int srcRate, int dstRate, int srcBytes,
                             int dstBytes, int channels, int length, double attenuation, int dither,
                             boolean twoPass) throws IOException {
        if (srcBytes != 2 || dstBytes != 2) {
            throw new IllegalArgumentException("only 16-bit PCM is supported");
        }
        this.input = input;
        this.output = output;
        // A channel count of 0 or less is treated as mono.
        this.channels = Math.max(1, channels);
        // Turns attenuation in dB into a linear factor: 0 gives exactly 1.0, and 6 gives about
        // 0.501.
        this.gain = Math.pow(10, -attenuation / 20);
        if (srcRate == dstRate) {
            copy(length);
        } else {
            resample(srcRate, dstRate, length);
        }
        output.flush();
    }

    private void copy(int length) throws IOException {
        byte[] buffer = new byte[READ_FRAMES * 2 * channels];
        // length counts bytes; reading stops at it or at the end of the stream.
        long remaining = length;
        while (remaining > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            remaining -= read;
            // With gain 1, the bytes pass through untouched.
            if (gain == 1.0) {
                output.write(buffer, 0, read);
            } else {
                for (int i = 0; i + 1 < read; i += 2) {
                    int value = clip(Math.round(((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))) * gain));
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                output.write(buffer, 0, read - (read & 1));
            }
        }
    }

    private void resample(int srcRate, int dstRate, int length) throws IOException {
        // Input frames advanced per output frame: 44100 to 22050 gives 2.0, so output frame n sits
        // at input frame 2n.
        double step = (double) srcRate / dstRate;
        // Below 1 when downsampling, so the kernel widens and cuts at the output's Nyquist.
        double cutoff = Math.min(1.0, (double) dstRate / srcRate);
        // For 44100 to 22050, cutoff is 0.5 and reach is ceil(16 / 0.5) = 32; for 48000 to 44100,
        // reach is ceil(16 / 0.91875) = 18; upsampling keeps 16.
        int reach = (int) Math.ceil(HALF_TAPS / cutoff);

        // Input frames kept in memory: [bufferStart, bufferStart + bufferFrames).
        float[] frames = new float[(READ_FRAMES + 2 * reach + 2) * channels];
        long bufferStart = -reach;
        int bufferFrames = reach; // leading silence so the first outputs have history
        byte[] readBuffer = new byte[READ_FRAMES * 2 * channels];
        byte[] writeBuffer = new byte[READ_FRAMES * 2 * channels];
        int written = 0;
        long remaining = length;
        boolean endOfInput = false;
        // Bytes read but not yet a whole frame, kept at the front of readBuffer for the next read.
        int pendingBytes = 0;
        double position = 0;
        long outputFrames = 0;
        long inputFrames = 0;

        while (true) {
            // Top up the buffer until it covers the kernel of the next output frame.
            while (!endOfInput && bufferStart + bufferFrames <= (long) Math.floor(position) + reach + 1) {
                // Reads at most what fits after the pending bytes and what is left of length; once
                // length is used up, this is treated as end of input.
                int toRead = (int) Math.min(readBuffer.length - pendingBytes, remaining);
                int read = toRead > 0 ? input.read(readBuffer, pendingBytes, toRead) : -1;
                if (read < 0) {
                    endOfInput = true;
                    break;
                }
                remaining -= read;
                pendingBytes += read;
                int newFrames = pendingBytes / (2 * channels);
                if (newFrames == 0) {
                    continue;
                }
                // When the kept frames and the new ones would not fit, the array grows to twice
                // what is needed.
                if ((bufferFrames + newFrames) * channels > frames.length) {
                    float[] grown = new float[(bufferFrames + newFrames) * channels * 2];
                    System.arraycopy(frames, 0, grown, 0, bufferFrames * channels);
                    frames = grown;
                }
                for (int i = 0; i < newFrames * channels; i++) {
                    frames[bufferFrames * channels + i] =
                            (short) ((readBuffer[2 * i] & 0xff) | (readBuffer[2 * i + 1] << 8));
                }
                bufferFrames += newFrames;
                inputFrames += newFrames;
                int usedBytes = newFrames * 2 * channels;
                // Moves the partial frame's bytes to the front of readBuffer.
                System.arraycopy(readBuffer, usedBytes, readBuffer, 0, pendingBytes - usedBytes);
                pendingBytes -= usedBytes;
            }
            // Output ends at the first position at or past the input's end: 1000 input frames at
            // step 2 give positions 0, 2, ..., 998, so 500 output frames.
            if (endOfInput && position >= inputFrames) {
                break;
            }
            long center = (long) Math.floor(position);
            for (int c = 0; c < channels; c++) {
                double sum = 0;
                for (long k = center - reach + 1; k <= center + reach; k++) {
                    long index = k - bufferStart;
                    // Taps before the buffer or past the input's end are skipped, so they count as
                    // silence.
                    if (index < 0 || index >= bufferFrames) {
                        continue;
                    }
                    sum += frames[(int) index * channels + c] * kernel(position - k, cutoff, reach);
                }
                int value = clip(Math.round(sum * gain));
                writeBuffer[written++] = (byte) value;
                writeBuffer[written++] = (byte) (value >> 8);
            }
            if (written == writeBuffer.length) {
                output.write(writeBuffer, 0, written);
                written = 0;
            }
            outputFrames++;
            // Computed from the frame count rather than by adding step each time, so rounding
            // errors do not pile up.
            position = outputFrames * step;
            // Drops frames no kernel will reach again.
            long keepFrom = (long) Math.floor(position) - reach;
            int drop = (int) Math.min(bufferFrames, Math.max(0, keepFrom - bufferStart));
            // Compacts only once more than READ_FRAMES frames can go, so the array copy happens
            // rarely rather than on every frame.
            if (drop > READ_FRAMES) {
                System.arraycopy(frames, drop * channels, frames, 0, (bufferFrames - drop) * channels);
                bufferFrames -= drop;
                bufferStart += drop;
            }
        }
        if (written > 0) {
            output.write(writeBuffer, 0, written);
        }
    }

    private static double kernel(double x, double cutoff, int reach) {
        if (Math.abs(x) >= reach) {
            return 0;
        }
        double sinc;
        // Scaled by cutoff, so downsampling narrows the pass band; the small-argument case avoids
        // 0/0 at x = 0, where sinc is 1.
        double arg = Math.PI * x * cutoff;
        sinc = Math.abs(arg) < 1e-9 ? 1.0 : Math.sin(arg) / arg;
        // Blackman window over [-reach, reach].
        double n = (x + reach) / (2.0 * reach);
        double window = 0.42 - 0.5 * Math.cos(2 * Math.PI * n) + 0.08 * Math.cos(4 * Math.PI * n);
        // Multiplying by cutoff keeps a constant signal at about its level when the kernel widens.
        return cutoff * sinc * window;
    }

    /**
     * Takes the long from Math.round and saturates it to the 16-bit range.
     */
    private static int clip(long value) {
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (int) value;
    }
}
