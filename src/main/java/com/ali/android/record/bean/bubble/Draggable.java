/*
 * Lets gesture listeners ask whether the bubble may currently move.
 */
package com.ali.android.record.bean.bubble;

public interface Draggable {
    boolean canDrag();
}
