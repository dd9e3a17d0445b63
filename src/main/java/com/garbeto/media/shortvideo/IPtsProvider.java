/*
 * One method returning the presentation timestamp of the current frame.
 */
package com.garbeto.media.shortvideo;

/**
 * Supplies the timestamp, in microseconds, of the frame being recorded.
 */
public interface IPtsProvider {
    long getPts();
}
