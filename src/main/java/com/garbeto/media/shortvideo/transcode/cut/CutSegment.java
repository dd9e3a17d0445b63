/*
 * Holds one source time range in microseconds; durationUs is fixed at construction as endUs minus
 * startUs.
 */
package com.garbeto.media.shortvideo.transcode.cut;

class CutSegment {
    long startUs;
    long endUs;
    long durationUs;
    CutSegment(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.durationUs = endUs - startUs;
    }
}
