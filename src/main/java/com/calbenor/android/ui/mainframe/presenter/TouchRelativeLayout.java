/*
 * A RelativeLayout that passes each touch event reaching it to registered listeners before
 * dispatching it as usual, so listeners can watch touches without consuming them.
 */
package com.calbenor.android.ui.mainframe.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.calbenor.base.widget.ListenerHolder;

public class TouchRelativeLayout extends RelativeLayout {

    /**
     * Listeners are kept in a ListenerHolder and added or removed through the public methods
     * below.
     */
    private ListenerHolder<OnTouchDispatchListener> listenerHolder = new ListenerHolder<>();

    public TouchRelativeLayout(@NonNull Context context) {
        super(context);
    }

    public TouchRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners run first and cannot change the outcome; the return value comes only from the
        // normal RelativeLayout dispatch.
        notifyOnTouchDispatch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void addOnTouchDispatchListener(OnTouchDispatchListener listener) {
        listenerHolder.addListener(listener);
    }

    public void removeOnTouchDispatchListener(OnTouchDispatchListener listener) {
        listenerHolder.removeListener(listener);
    }

    private void notifyOnTouchDispatch(MotionEvent ev) {
        listenerHolder.notifyListeners(listener -> listener.onTouchDispatch(ev));
    }

    public interface OnTouchDispatchListener {

        void onTouchDispatch(MotionEvent ev);

    }

}
