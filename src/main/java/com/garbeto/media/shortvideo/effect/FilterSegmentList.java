/*
 * Holds time segments, each tied to a filter type, and finds the one covering a timestamp; both
 * methods skip null entries and log what they find.
 */
package com.garbeto.media.shortvideo.effect;

import com.garbeto.media.codec.Logger;

import java.util.ArrayList;

/**
 * 滤镜列表
 */

public class FilterSegmentList {
    public ArrayList<FilterSegment> segments = new ArrayList<>();

    /**
     * Bounds are inclusive and the first match in list order wins; null is returned when no
     * segment covers pts.
     */
    public ActiveFilter findActiveFilter(long pts) {
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i) == null) {
                continue;
            }
            if (segments.get(i).startPts <= pts && segments.get(i).endPts >= pts) {
                Logger.log("DebugEffectEditor", "EffectDebug searchActiveFilter  "
                        + "filterList.get(i).startPts : " + segments.get(i).startPts
                        + " filterList.get(i).endPts: " + segments.get(i).endPts
                        + " pts  :" + pts
                        + " type : " + segments.get(i).type);
                // The offset counts from the segment start, e.g. start 1000 and pts 1500 give 500.
                return new ActiveFilter(segments.get(i).type, pts - segments.get(i).startPts);
            }
        }
        return null;
    }

    public void logSegments() {
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i) == null) {
                continue;
            }
            Logger.log("DebugEffectEditor", "EffectDebug searchActiveFilter  "
                    + "filterList.get(i).startPts : " + segments.get(i).startPts
                    + " filterList.get(i).endPts: " + segments.get(i).endPts
                    + " type : " + segments.get(i).type);
        }
    }
}
