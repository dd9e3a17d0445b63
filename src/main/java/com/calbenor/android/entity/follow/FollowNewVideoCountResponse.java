/*
 * Holds a single count of new videos, which defaults to zero when unset.
 */
package com.calbenor.android.entity.follow;

public class FollowNewVideoCountResponse {

    /**
     * "newVideoCount": 0
     */
    public int newVideoCount;
}
