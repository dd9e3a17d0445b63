package com.calbenor.base.widget;

import java.util.ArrayList;
import java.util.List;

public class ListenerHolder<LISTENER> {
    private List<LISTENER> listeners = new ArrayList<>();

    public void addListener(LISTENER listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // Nulls and listeners already present by equals are ignored.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(LISTENER listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            int index = listeners.indexOf(listener);
            if (index > -1) {
                listeners.remove(index);
            }
        }
    }

    public void notifyListeners(StubCallback<LISTENER> callback) {
        synchronized (listeners) {
            // Callbacks run while the lock is held. A copy of the list is iterated, because a
            // callback on the same thread can reenter and change the list.
            List<LISTENER> snapshot = new ArrayList<>(listeners);
            for (int i = 0; i < snapshot.size(); i++) {
                callback.onNotify(snapshot.get(i));
            }
        }
    }

    public interface StubCallback<LISTENER> {
        void onNotify(LISTENER listener);
    }
}
