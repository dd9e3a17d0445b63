/*
 * Abstract base for two-finger gesture detectors built on BaseGestureDetector. On every event it
 * stores the vector from pointer 0 to pointer 1 for both the previous and the current event, so
 * subclasses can compare span and angle between them. It also maps secondary pointers to screen
 * coordinates and tests whether either finger lies within the system edge slop of the display.
 * Subclasses supply the start and rotating event handlers.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class MultiTouchGestureController extends BaseGestureDetector {

    protected float previousDeltaX;
    protected float previousDeltaY;
    protected float currentDeltaX;
    protected float currentDeltaY;

    private final float edgeSlop;
    private float maxX;
    private float maxY;
    private float lastTouchY;
    private float lastTouchX;

    public MultiTouchGestureController(Context context) {
        super(context);

        // Edge slop in pixels, already scaled for screen density.
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    protected void setCurrentEvent(MotionEvent currentEvent) {
        // Both previousEvent and the current event must carry at least two pointers, since index 1
        // is read unconditionally.
        super.setCurrentEvent(currentEvent);
        MotionEvent previous = previousEvent;
        lastTouchX = -1;
        lastTouchY = -1;
        float px0 = previous.getX(0);
        float py0 = previous.getY(0);
        float px1 = previous.getX(1);
        float py1 = previous.getY(1);
        // Vector from pointer 0 to pointer 1: fingers at (100,200) and (300,250) give (200,50).
        float pvx = px1 - px0;
        float pvy = py1 - py0;
        previousDeltaX = pvx;
        previousDeltaY = pvy;

        float cx0 = currentEvent.getX(0);
        float cy0 = currentEvent.getY(0);
        float cx1 = currentEvent.getX(1);
        float cy1 = currentEvent.getY(1);
        float cvx = cx1 - cx0;
        float cvy = cy1 - cy0;
        currentDeltaX = cvx;
        currentDeltaY = cvy;
    }

    /**
     * Only pointer 0 has raw coordinates, so its raw-minus-local offset is applied to the
     * requested pointer. For example, raw 500 and local 100 give offset 400, so pointer 1 at local
     * 250 maps to 650. A missing pointer returns 0, which lies inside the edge slop whenever the
     * slop is positive.
     */
    protected static float getPointerX(MotionEvent event, int pointerIndex) {
        float offsetX = event.getRawX() - event.getX();
        if (pointerIndex < event.getPointerCount()) {
            return event.getX(pointerIndex) + offsetX;
        }

        return 0f;
    }

    protected static float getPointerY(MotionEvent event, int pointerIndex) {
        float offsetY = event.getRawY() - event.getY();
        if (pointerIndex < event.getPointerCount()) {
            return event.getY(pointerIndex) + offsetY;
        }

        return 0f;
    }

    @Override
    protected abstract void onStartEvent(int action, MotionEvent event);


    @Override
    protected abstract void onRotatingEvent(int action, MotionEvent event);

    /**
     * Edge bounds are recomputed from the display metrics on each call, so a change in screen size
     * is picked up. With width 1080 and slop 24, any x outside 24 to 1056 counts as near the edge.
     */
    protected boolean isNearScreenEdge(MotionEvent event) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        maxX = metrics.widthPixels - edgeSlop;
        maxY = metrics.heightPixels - edgeSlop;

        float x0 = edgeSlop;
        float y0 = edgeSlop;
        float x1 = maxX;
        float y1 = maxY;
        float rx0 = event.getRawX();
        float ry0 = event.getRawY();
        float rx1 = getPointerX(event, 1);
        float ry1 = getPointerY(event, 1);

        boolean p0near = rx0 < x0 || ry0 < y0 || rx0 > x1 || ry0 > y1;
        boolean p1near = rx1 < x0 || ry1 < y0 || rx1 > x1 || ry1 > y1;

        // The three checks together return true when either pointer is near an edge.
        if (p0near && p1near) {
            return true;
        }

        if (p0near) {
            return true;
        }

        if (p1near) {
            return true;
        }

        return false;
    }

}
