/*
 * Receives segmentation results, which are delivered as AirResult objects.
 */
package com.uc.falcon.base;

import com.uc.air.bridge.AirResult;

public interface OnSegmentListener {
    void OnSegment(AirResult result);
}
