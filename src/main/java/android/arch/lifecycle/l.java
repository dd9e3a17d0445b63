package android.arch.lifecycle;

import java.util.HashMap;

public class l {

    private final HashMap<String, j> a = new HashMap<>();

    final void a(String key, j viewModel) {
        // Putting over an existing key calls d() on the replaced model.
        j oldViewModel = a.put(key, viewModel);
        if (oldViewModel != null) {
            oldViewModel.d();
        }
    }

    final j a(String key) {
        return a.get(key);
    }

    /**
     * Calls d() on every held model before emptying the map.
     */
    public final void a() {
        for (j vm : a.values()) {
            vm.d();
        }
        a.clear();
    }
}
