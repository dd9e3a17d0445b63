/*
 * Returns microsecond timestamps from System.nanoTime, anchored at the first call, with elapsed
 * time divided by speed: at 2.0, one real second advances the pts by 0.5 s.
 */
package com.garbeto.media.shortvideo;

/**
 * Speed PTS Provider.
 */
public class SpeedPtsProvider implements IPtsProvider {
    private long startPts;
    private float speed;

    public SpeedPtsProvider(float speed) {
        this.speed = speed;
        this.startPts = -1;
    }

    @Override
    public long getPts() {
        long pts = System.nanoTime() / 1000;
        if (startPts == -1) {
            startPts = pts;
        }
        long changePts = pts - startPts;

        return (long) (changePts / speed) + startPts;
    }
}
