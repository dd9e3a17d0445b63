/*
 * Reference-counted AndroidViewModel shared by several owners: retain adds an owner, each
 * onCleared drops one, and only the clear that brings the count to zero removes it from
 * SharedViewModelProviders and calls onReleased.
 */
package android.arch.lifecycle;

import android.app.Application;
import android.support.annotation.MainThread;

@MainThread
public class SharedViewModel extends AndroidViewModel {
    private static final String TAG = "SharedViewModel";

    // Number of owners currently sharing this instance.
    private int refCount = 1;

    public SharedViewModel(Application application) {
        super(application);
    }


    void retain() {
        ++refCount;
    }

    @MainThread
    public boolean isReleased() {
        return refCount <= 0;
    }

    @Override
    protected final void onCleared() {
        // Once released, further clears do nothing, so forget and onReleased run at most once.
        if (isReleased()) return;
        refCount--;
        if (refCount <= 0) {
            SharedViewModelProviders.forget(this);
            onReleased();
        }
    }

    @MainThread
    protected void onReleased() {
    }
}
