/*
 * Three video quality levels; their ordinals are HD 0, SD 1 and LD 2.
 */
package com.calbenor.android.base.basefragment.model.detail;

public enum VideoDensity {
    /**
     * 视频清晰度
     */
    HD, SD, LD
}
