/*
 * Maps source timestamps to output timestamps. A ramp just after the pivot is stretched by
 * rampScale, and all other time is compressed by a shared factor, so the mapped end still equals
 * the duration.
 */
package com.garbeto.media.facade.effect;

public class TimeRemapper {

    private int index;
    private long pivot;
    private long duration;
    private long rampLength;
    private float rampScale;

    public TimeRemapper(){
        rampLength = 1000000;
        rampScale = 3;
    }

    public void setDuration(long duration){
        this.duration = duration;
        // The ramp is a fifteenth of the duration, at most 1000000, and is shortened so the pivot
        // plus the stretched ramp fits. E.g. duration 9000000 with pivot 8000000 gives 600000,
        // then (9000000 - 8000000) / 3 = 333333. Set the pivot first, because setPivot does not
        // redo this clamp.
        rampLength = duration / 15;
        if (rampLength > 1000000){
            rampLength = 1000000;
        }
        if (pivot + rampLength * rampScale > duration){
            rampLength = (long) ((duration - pivot) / rampScale);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getPivot(){
        return pivot;
    }

    public void setPivot(long pivot){
        this.pivot = pivot;
    }

    public long getRampLength(){
        return rampLength;
    }

    // The ramp after the pivot is stretched; the rest is scaled so the total duration stays the same
    public long remapTime(long time){
        long result = time;
        long targetDuration = duration;
        targetDuration -= (long) (rampLength * rampScale);
        float scaleFactor = (float)(targetDuration) / (duration - rampLength);
        if (time <= pivot){
            result = (long) (time * scaleFactor);
        } else if (time > pivot && time <= pivot + rampLength){
            result = (long) (pivot * scaleFactor) + (long)((time - pivot) * rampScale);
        } else {
            result = (long) (pivot * scaleFactor) + (long) (rampLength * rampScale) + (long)((time - pivot - rampLength) * scaleFactor);
        }
        return result;
    }
}
