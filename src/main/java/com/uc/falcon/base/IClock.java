/*
 * Extends the time source with a reset and a jump to a given time.
 */
package com.uc.falcon.base;

public interface IClock extends ITime {
    void init();

    void adjust(long time);
}
