// Small working replacement for android.arch.lifecycle:common-java8's DefaultLifecycleObserver,
// which no registry serves in a version that fits. It extends the package-private
// FullLifecycleObserver of lifecycle-common 1.1.1, so Lifecycling dispatches every event to it.
package android.arch.lifecycle;

public interface DefaultLifecycleObserver extends FullLifecycleObserver {
    @Override
    default void onCreate(LifecycleOwner owner) {
    }

    @Override
    default void onStart(LifecycleOwner owner) {
    }

    @Override
    default void onResume(LifecycleOwner owner) {
    }

    @Override
    default void onPause(LifecycleOwner owner) {
    }

    @Override
    default void onStop(LifecycleOwner owner) {
    }

    @Override
    default void onDestroy(LifecycleOwner owner) {
    }
}
