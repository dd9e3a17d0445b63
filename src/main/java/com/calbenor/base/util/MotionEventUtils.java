package com.calbenor.base.util;

import android.view.MotionEvent;

/**
 * The static caches are shared without locking, so calls must come from one thread at a time.
 */
public class MotionEventUtils {
    
    /**
     * Reusable pointer coordinates, grown on demand.
     *
     * @see #pointerPropertiesCache
     * @see #copyEventAtPosition(MotionEvent, float, float)
     */
    private static MotionEvent.PointerCoords[] pointerCoordsCache;
    
    /**
     * Reusable pointer properties, grown on demand together with {@link #pointerCoordsCache}.
     *
     * @see #pointerCoordsCache
     * @see #copyEventAtPosition(MotionEvent, float, float)
     */
    private static MotionEvent.PointerProperties[] pointerPropertiesCache;
    
    /**
     * Allocate a new array of {@link MotionEvent.PointerCoords} objects.
     *
     * @param pointerCount the size of the array
     * @return a new array of {@link MotionEvent.PointerCoords}
     */
    public static MotionEvent.PointerCoords[] newPointerCoordsArray(int pointerCount) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
        for(int i = 0; i < pointerCount; ++i) {
            coords[i] = new MotionEvent.PointerCoords();
        }
        return coords;
    }
    
    /**
     * Allocate a new array of {@link MotionEvent.PointerProperties} objects.
     *
     * @param pointerCount the size of the array
     * @return a new array of {@link MotionEvent.PointerProperties}
     */
    public static MotionEvent.PointerProperties[] newPointerPropertiesArray(int pointerCount) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
        for(int i = 0; i < pointerCount; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
        }
        return properties;
    }
    
    /**
     * Prepare {@link #pointerCoordsCache} and {@link #pointerPropertiesCache} to hold {@code newCapacity} pointers.
     * <p>
     * The arrays start at 8 entries and double in size until they are big enough.
     * </p>
     *
     * @param newCapacity the minimum size of the arrays
     */
    private static final void ensurePointerCapacity(int newCapacity) {
        // Both arrays are only ever replaced here, together, so they always have the same length.
        if(pointerCoordsCache == null || pointerCoordsCache.length < newCapacity) {
            
            int newArraySize;
            if(pointerCoordsCache == null) {
                newArraySize = 8;
            } else {
                newArraySize = pointerCoordsCache.length;
            }
            
            // Example: with a length of 8 and 9 pointers needed, the size becomes 16. With 20
            // needed it becomes 32. The arrays never shrink. Old entries are dropped, which is
            // fine because each used entry is refilled before use.
            while(newArraySize < newCapacity) {
                newArraySize *= 2;
            }
            
            pointerCoordsCache = newPointerCoordsArray(newArraySize);
            
            pointerPropertiesCache = newPointerPropertiesArray(newArraySize);
        }
    }
    
    /**
     * Create a copy of an event using {@linkplain MotionEvent#obtain} with every pointer moved to the given position.
     *
     * @param toCopy the event to copy
     * @param x      the x coordinate to force each pointer to
     * @param y      the y coordinate to force each pointer to
     * @return Synthetic event at the given location.
     */
    public static MotionEvent copyEventAtPosition(MotionEvent toCopy, float x, float y) {
        int count = toCopy.getPointerCount();
        ensurePointerCapacity(count);
        
        MotionEvent.PointerProperties[] prop = pointerPropertiesCache;
        MotionEvent.PointerCoords[] coord = pointerCoordsCache;
        // Only the first count entries are filled. Later entries may hold stale data, but obtain
        // reads only count of them.
        for(int p = 0; p < count; ++p) {
            toCopy.getPointerProperties(p, prop[p]);
            toCopy.getPointerCoords(p, coord[p]);
            // Every pointer gets the same x and y. Other axes such as pressure and size keep their
            // original values.
            coord[p].x = x;
            coord[p].y = y;
        }
        
        // obtain copies the array contents into the new event, so the caches can be reused on the
        // next call. The caller owns the returned event and should recycle it.
        return MotionEvent.obtain(toCopy.getDownTime(), toCopy.getEventTime(), toCopy.getAction(), toCopy.getPointerCount(), prop, coord, toCopy
                .getMetaState(), toCopy.getButtonState(), toCopy.getXPrecision(), toCopy.getYPrecision(), toCopy.getDeviceId(), toCopy.getEdgeFlags(), toCopy
                .getSource(), toCopy.getFlags());
    }
}
