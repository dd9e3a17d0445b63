package android.arch.lifecycle;

public abstract class j {
    /**
     * Empty hook, called when a store replaces or clears this model.
     */
    protected void d() {
    }
}
