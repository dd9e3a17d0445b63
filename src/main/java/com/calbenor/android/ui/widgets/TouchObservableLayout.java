/*
 * Passes each MotionEvent that reaches dispatchTouchEvent to every registered
 * OnTouchDispatchListener, then lets the FrameLayout dispatch it to its children as usual.
 * Listeners are kept in a ListenerHolder that this view owns, and are added and removed through
 * the public methods.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calbenor.base.widget.ListenerHolder;

/**
 * FrameLayout that notifies registered listeners of every touch event it dispatches.
 */
public class TouchObservableLayout extends FrameLayout {
    public TouchObservableLayout(@NonNull Context context) {
        super(context);
    }

    public TouchObservableLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchObservableLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private ListenerHolder<OnTouchDispatchListener> listenerHolder = new ListenerHolder<>();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners run before normal dispatch, so they see the event whether or not a child or
        // this layout consumes it. They return nothing, so they cannot change the dispatch result.
        notifyOnTouchDispatch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void addOnTouchDispatchListener(OnTouchDispatchListener listener){
        listenerHolder.addListener(listener);
    }

    public void removeOnTouchDispatchListener(OnTouchDispatchListener listener){
        listenerHolder.removeListener(listener);
    }

    private void notifyOnTouchDispatch(MotionEvent event){
        listenerHolder.notifyListeners(l->l.onTouchDispatch(event));
    }

    /**
     * Gets the same MotionEvent instance that the layout dispatches right after the callback
     * returns.
     */
    public interface OnTouchDispatchListener{
        void onTouchDispatch(MotionEvent event);
    }
}
