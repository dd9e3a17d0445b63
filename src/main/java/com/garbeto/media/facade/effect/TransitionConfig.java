/*
 * Describes a segment that is replayed at increasing speed factors. remapTime places the segment's
 * times for the current step and shifts every later time past all replays. Callers call advance
 * until isComplete, and call reset to start over. copy shares the speedFactors array with the
 * original.
 */
package com.garbeto.media.facade.effect;

public class TransitionConfig {

    private static final float[] DEFAULT_SPEED_FACTORS = {1.5f, 2.0f};

    private float[] speedFactors;
    private int maxSteps;

    private int index;
    private int step;

    private long start;
    private long end;
    private long segmentLength;

    public TransitionConfig(){
        speedFactors = DEFAULT_SPEED_FACTORS;
        maxSteps = 2;
        segmentLength = 300000;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public TransitionConfig copy(){
        TransitionConfig result = new TransitionConfig();
        result.speedFactors = speedFactors;
        result.maxSteps = maxSteps;
        result.index = index;
        result.step = step;
        result.start = start;
        result.end = end;
        result.segmentLength = segmentLength;
        return result;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getStart(){
        return start;
    }

    public void setStart(long start){
        this.start = start;
        // end follows from the segmentLength current at this call.
        this.end = start + segmentLength;
    }

    public long getEnd(){
        return end;
    }

    public long getTotalDuration(){
        float factors = 1;
        for (float f : speedFactors) {
            factors += f;
        }
        // One original pass plus one pass per factor: 300000 * (1 + 1.5 + 2.0) = 1350000 with the
        // defaults.
        return (long)(segmentLength * factors);

    }

    public boolean isComplete(){
        return step >= maxSteps;
    }

    public void advance(){
        step++;
    }

    public void reset(){
        step = 0;
    }

    // Shifts times inside and after the segment according to the current step
    public long remapTime(long time){
        long result = time;
        if (time < start){
            result = time;
        } else if (time >= start && time < end){
            if (step == 0){
                result = time;
            } else if (step == 1){
                // E.g. start 1000000, step 1, time 1100000 gives 1000000 + 300000 + 150000 =
                // 1450000, which puts the first replay right after the original segment.
                result = start + segmentLength + (long)((time - start) * speedFactors[0]);
            } else {
                result = start + segmentLength + (long)(segmentLength * speedFactors[0]) + (long)((time - start) * speedFactors[1]);
            }
        } else {
            // Times after the segment move by segmentLength * (1.5 + 2.0) = 1050000 with the
            // defaults, which is the total duration minus one segment.
            result = start + segmentLength + (long)(segmentLength * speedFactors[0]) +
                    (long)(segmentLength * speedFactors[1]) + (time - end);
        }
        return result;
    }
}
