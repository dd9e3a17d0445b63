/*
 * Small working replacement, in Java, of the SoundTouch native library the module bound through
 * JNI, which cannot be had here. It re-times interleaved 16-bit PCM the same way: tempo changes
 * the duration without the pitch (WSOLA time stretching), rate changes both (linear
 * resampling), pitch changes the pitch without the duration (both combined).
 */
package com.garbeto.media.shortvideo.audio;

public class SoundTouch {
    /**
     * The sequence and seek window are fixed at 40 and 15 ms in this stub, whereas the SoundTouch
     * library by default works both lengths out from the tempo; only the 8 ms overlap matches its
     * default.
     */
    private static final int SEQUENCE_MS = 40;
    private static final int SEEK_WINDOW_MS = 15;
    private static final int OVERLAP_MS = 8;

    private final int channels;
    private final int sampleRate;
    private final int bytesPerSample;
    private float tempo;
    private float rate = 1f;
    private float pitch = 1f;

    private int sequenceFrames;
    private int seekFrames;
    private int overlapFrames;

    private float stretchTempo;
    private float resampleRate;

    // Stretcher input, interleaved samples, and how many frames of it are valid.
    private short[] input = new short[0];
    private int inputFrames;
    private double skipFraction;
    // The overlap kept from the previous sequence, cross-faded into the next one.
    private short[] midBuffer;
    private boolean midBufferValid;

    // Resampler state: stretched frames waiting, and the read position among them.
    private short[] stretched = new short[0];
    private int stretchedFrames;
    private double resamplePosition;

    private short[] output = new short[0];
    private int outputFrames;

    /**
     * track is the caller's id for the instance; bytesPerSample must be 2 (16-bit PCM).
     */
    public SoundTouch(int track, int channels, int sampleRate, int bytesPerSample, float tempo, float pitch) {
        this.channels = Math.max(1, channels);
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        this.bytesPerSample = bytesPerSample;
        this.tempo = tempo;
        this.pitch = pitch;
        sequenceFrames = this.sampleRate * SEQUENCE_MS / 1000;
        seekFrames = this.sampleRate * SEEK_WINDOW_MS / 1000;
        overlapFrames = this.sampleRate * OVERLAP_MS / 1000;
        midBuffer = new short[overlapFrames * this.channels];
        updateFactors();
    }

    public void init() {
        clear();
    }

    public void start() {
        clear();
    }

    public synchronized void setTempo(float tempo) {
        this.tempo = tempo;
        updateFactors();
    }

    public void setSpeed(float speed) {
        setTempo(speed);
    }

    public synchronized void setRate(float rate) {
        this.rate = rate;
        updateFactors();
    }

    public synchronized void setPitch(float pitch) {
        this.pitch = pitch;
        updateFactors();
    }

    private void updateFactors() {
        float safePitch = pitch > 0 ? pitch : 1f;
        // A pitch change is a stretch by the pitch followed by resampling by it, so the two cancel
        // in duration and only the pitch moves.
        stretchTempo = (tempo > 0 ? tempo : 1f) / safePitch;
        resampleRate = (rate > 0 ? rate : 1f) * safePitch;
    }

    public void putSamples(byte[] data) {
        putBytes(data, data.length);
    }

    public void putBytes(byte[] data) {
        putBytes(data, data.length);
    }

    /**
     * Takes the first length bytes of data, little-endian 16-bit samples.
     */
    public synchronized void putBytes(byte[] data, int length) {
        int frameBytes = channels * bytesPerSample;
        int frames = length / frameBytes;
        ensureInput(inputFrames + frames);
        int offset = inputFrames * channels;
        for (int i = 0; i < frames * channels; i++) {
            input[offset + i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process();
    }

    public int receiveSamples(byte[] out) {
        return receiveBytes(out);
    }

    public int getBytes(byte[] out) {
        return receiveBytes(out);
    }

    /**
     * Moves processed PCM into out and returns the byte count, 0 when nothing is ready.
     */
    public synchronized int receiveBytes(byte[] out) {
        int frameBytes = channels * bytesPerSample;
        int frames = Math.min(outputFrames, out.length / frameBytes);
        int samples = frames * channels;
        for (int i = 0; i < samples; i++) {
            short value = output[i];
            out[2 * i] = (byte) value;
            out[2 * i + 1] = (byte) (value >> 8);
        }
        System.arraycopy(output, samples, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return frames * frameBytes;
    }

    /**
     * Pushes every sample still held back through to the output, for the end of a stream.
     */
    public synchronized void flush() {
        // This stub appends the held overlap and the remaining input unstretched; the SoundTouch
        // library's flush instead feeds silence through the stretcher until the held samples come
        // out.
        if (midBufferValid) {
            appendStretched(midBuffer, 0, overlapFrames);
            midBufferValid = false;
        }
        appendStretched(input, 0, inputFrames);
        inputFrames = 0;
        skipFraction = 0;
        resample();
    }

    /**
     * Drops all buffered samples; the factors stay.
     */
    public synchronized void clear() {
        inputFrames = 0;
        stretchedFrames = 0;
        outputFrames = 0;
        skipFraction = 0;
        resamplePosition = 0;
        midBufferValid = false;
    }

    public synchronized void release() {
        clear();
        input = new short[0];
        stretched = new short[0];
        output = new short[0];
    }

    private void process() {
        if (Math.abs(stretchTempo - 1f) < 1e-4f) {
            if (midBufferValid) {
                appendStretched(midBuffer, 0, overlapFrames);
                midBufferValid = false;
            }
            appendStretched(input, 0, inputFrames);
            inputFrames = 0;
        } else {
            stretch();
        }
        resample();
    }

    /**
     * WSOLA: each sequence starts at the offset, within the seek window, whose start best matches
     * the overlap kept from the previous sequence; the two are cross-faded and the input advances
     * by the nominal skip, so the output keeps the pitch while its length scales by 1 / tempo.
     */
    private void stretch() {
        double nominalSkip = stretchTempo * (sequenceFrames - overlapFrames);
        int needed = Math.max(sequenceFrames + seekFrames, (int) Math.ceil(nominalSkip) + overlapFrames);
        while (inputFrames >= needed) {
            int offset = 0;
            if (midBufferValid) {
                offset = bestOffset();
                short[] mixed = new short[overlapFrames * channels];
                for (int f = 0; f < overlapFrames; f++) {
                    float fadeIn = (float) f / overlapFrames;
                    for (int c = 0; c < channels; c++) {
                        int i = f * channels + c;
                        float value = midBuffer[i] * (1f - fadeIn) + input[(offset + f) * channels + c] * fadeIn;
                        mixed[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
                    }
                }
                appendStretched(mixed, 0, overlapFrames);
            } else {
                appendStretched(input, offset, overlapFrames);
            }
            int bodyFrames = sequenceFrames - 2 * overlapFrames;
            appendStretched(input, offset + overlapFrames, bodyFrames);
            System.arraycopy(input, (offset + sequenceFrames - overlapFrames) * channels, midBuffer, 0,
                    overlapFrames * channels);
            midBufferValid = true;

            skipFraction += nominalSkip;
            int skip = (int) skipFraction;
            skipFraction -= skip;
            skip = Math.min(skip, inputFrames);
            System.arraycopy(input, skip * channels, input, 0, (inputFrames - skip) * channels);
            inputFrames -= skip;
        }
    }

    /**
     * The offset in [0, seek window) whose overlap correlates best with the kept overlap.
     */
    private int bestOffset() {
        int best = 0;
        double bestScore = -Double.MAX_VALUE;
        for (int offset = 0; offset < seekFrames; offset++) {
            double correlation = 0;
            double energy = 1e-9;
            int base = offset * channels;
            for (int i = 0; i < overlapFrames * channels; i++) {
                double sample = input[base + i];
                correlation += midBuffer[i] * sample;
                energy += sample * sample;
            }
            double score = correlation / Math.sqrt(energy);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        return best;
    }

    private void appendStretched(short[] source, int frameOffset, int frames) {
        if (frames <= 0) {
            return;
        }
        if (stretched.length < (stretchedFrames + frames) * channels) {
            short[] grown = new short[(stretchedFrames + frames) * channels * 2];
            System.arraycopy(stretched, 0, grown, 0, stretchedFrames * channels);
            stretched = grown;
        }
        System.arraycopy(source, frameOffset * channels, stretched, stretchedFrames * channels, frames * channels);
        stretchedFrames += frames;
    }

    /**
     * Linear interpolation: output frame n reads the stretched stream at n * rate.
     */
    private void resample() {
        if (Math.abs(resampleRate - 1f) < 1e-4f) {
            ensureOutput(outputFrames + stretchedFrames);
            System.arraycopy(stretched, 0, output, outputFrames * channels, stretchedFrames * channels);
            outputFrames += stretchedFrames;
            stretchedFrames = 0;
            resamplePosition = 0;
            return;
        }
        int produced = (int) Math.max(0, Math.ceil((stretchedFrames - 1 - resamplePosition) / resampleRate));
        ensureOutput(outputFrames + produced);
        while (resamplePosition + 1 < stretchedFrames) {
            int index = (int) resamplePosition;
            double fraction = resamplePosition - index;
            for (int c = 0; c < channels; c++) {
                double a = stretched[index * channels + c];
                double b = stretched[(index + 1) * channels + c];
                output[outputFrames * channels + c] = (short) Math.round(a + (b - a) * fraction);
            }
            outputFrames++;
            ensureOutput(outputFrames + 1);
            resamplePosition += resampleRate;
        }
        int consumed = Math.min((int) resamplePosition, stretchedFrames);
        System.arraycopy(stretched, consumed * channels, stretched, 0, (stretchedFrames - consumed) * channels);
        stretchedFrames -= consumed;
        resamplePosition -= consumed;
    }

    private void ensureInput(int frames) {
        if (input.length < frames * channels) {
            short[] grown = new short[frames * channels * 2];
            System.arraycopy(input, 0, grown, 0, inputFrames * channels);
            input = grown;
        }
    }

    private void ensureOutput(int frames) {
        if (output.length < frames * channels) {
            short[] grown = new short[frames * channels * 2];
            System.arraycopy(output, 0, grown, 0, outputFrames * channels);
            output = grown;
        }
    }
}
