/*
 * Gives fragments and activities a ViewModelProvider whose factory shares one instance of each
 * SharedViewModel class among all owners. On each request the factory looks the class up in a
 * static map of weak references. A live, unreleased instance there is retained and returned.
 * Otherwise a new one is built through the application's AndroidViewModelFactory and stored. Each
 * owner's own ViewModelStore still keeps its copy, so the factory is reached once per owner and
 * class. forget() drops a model from the map, which is unsynchronized and relies on main-thread
 * use.
 */
package android.arch.lifecycle;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calbenor.base.app.AppHolder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@MainThread
public class SharedViewModelProviders {

    /**
     * Process-wide and shared by both provider methods; only the main-thread contract keeps its
     * HashMap from concurrent access.
     */
    private static final WeakModelCache cache = new WeakModelCache();

    // Hands out one live instance per view model class, shared by every owner.
    private static final ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> clazz) {
            // Only SharedViewModel subclasses can be shared, because reuse depends on their owner
            // count.
            if (!SharedViewModel.class.isAssignableFrom(clazz)) {
                // Fails at request time, so a wrong class is found the first time an owner asks
                // for it, not at compile time.
                throw new IllegalStateException("Can't create ViewModel for " + clazz.getName()
                        + " that didn't implement " + SharedViewModel.class.getName());
            }
            // The key depends only on the class, so every owner asking for the same class gets the
            // same instance.
            String key = "android.arch.lifecycle.ViewModelProvider.DefaultKey:" + clazz.getCanonicalName();

            // get() already drops entries whose model was collected or released, so a non-null
            // result here is normally live.
            SharedViewModel model = cache.get(key);
            // A released instance is never handed out again. Each reuse adds one owner, which that
            // owner's onCleared() later removes.
            if (model != null && !model.isReleased()) {
                model.retain();
                return (T) model;
            }
            // A new instance starts with one owner.
            SharedViewModel created = (SharedViewModel) ViewModelProvider.AndroidViewModelFactory.getInstance(AppHolder.getApplication()).create(clazz);
            // Replaces any stale entry under the same key, so the next owner asking for this class
            // reuses this instance.
            cache.put(key, created);
            return (T) created;
        }
    };

    @MainThread
    @NonNull
    public static ViewModelProvider getFragmentProvider(@NonNull Fragment fragment) {
        // The returned provider first checks the fragment's own store; the factory runs only when
        // that store has no instance of the class yet.
        return ViewModelProviders.of(fragment, factory);
    }

    @MainThread
    @NonNull
    public static ViewModelProvider getActivityProvider(@NonNull FragmentActivity activity) {
        // Same as the fragment case, scoped to the activity's store, so an activity and its
        // fragments each count as one owner.
        return ViewModelProviders.of(activity, factory);
    }


    /**
     * Removes the entry that holds exactly this instance, so the next request for its class builds
     * a new one.
     */
    static void forget(SharedViewModel model) {
        cache.remove(model);
    }

    private static class WeakModelCache {
        /**
         * Weak references, so the cache alone never keeps a model reachable.
         */
        private final HashMap<String, WeakReference<SharedViewModel>> entries = new HashMap<>();

        /**
         * Always stores the new model, even when the old entry still points to a live instance.
         */
        final void put(String key, SharedViewModel model) {
            WeakReference<SharedViewModel> reference = entries.put(key, new WeakReference<>(model));
            // Replacing a live entry calls onCleared() on the old instance, taking away one of its owners.
            if (reference != null && reference.get() != null) {
                reference.get().onCleared();
            }
        }

        /**
         * Returns null for an unknown key and for a collected or released model, so the caller
         * then builds a fresh one.
         */
        final SharedViewModel get(String key) {
            WeakReference<SharedViewModel> reference = entries.get(key);
            if (reference == null) {
                return null;
            }
            // Entries whose model was collected or released are pruned on lookup.
            if (reference.get() == null || reference.get().isReleased()) {
                entries.remove(key);
                return null;
            }
            return reference.get();
        }

        /**
         * Does nothing when no entry holds this instance, for example after its key was already
         * pruned by get().
         */
        final void remove(SharedViewModel model) {
            Set<Map.Entry<String, WeakReference<SharedViewModel>>> set = entries.entrySet();
            for (Map.Entry<String, WeakReference<SharedViewModel>> entry : set) {
                // Matches by identity. The loop stops at the first match, so the map is not
                // iterated after it changes.
                if (entry.getValue().get() == model) {
                    entries.remove(entry.getKey());
                    break;
                }
            }
        }
    }
}
