/*
 * Carries an index and a red-point visibility flag, both in public mutable fields set once by the
 * constructor.
 */
package com.calbenor.android.entity.event;

public class FollowNewVideoEvent implements BaseEvent {
    public int mIndex;
    public boolean showRedPoint;

    public FollowNewVideoEvent (int index, boolean showRedPoint){
        mIndex = index;
        this.showRedPoint = showRedPoint;
    }
}
