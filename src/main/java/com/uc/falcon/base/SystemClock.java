/*
 * Counts milliseconds since a start point; time() returns the value cached at the last update(),
 * not the live time.
 */
package com.uc.falcon.base;

public class SystemClock implements IClock {

    private long defaultTime;
    private long nowTime;

    public SystemClock() {
        defaultTime = System.currentTimeMillis();
    }

    @Override
    public void init() {
        defaultTime = System.currentTimeMillis();
    }

    @Override
    public long time() {
        return nowTime;
    }

    @Override
    public void update() {
        nowTime = System.currentTimeMillis() - defaultTime;
    }

    @Override
    public void adjust(long time) {
        // Moves the start back so later updates continue from time; for example, adjust(500)
        // followed by update() 100 ms later gives 600.
        this.defaultTime = System.currentTimeMillis() - time;
        nowTime = time;
    }
}
