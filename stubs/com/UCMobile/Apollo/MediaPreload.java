// Plain stand-in for the UC Apollo player's preloader. Without the native player nothing is
// fetched ahead; the set of requested URLs is kept so Add and Remove stay consistent.
package com.UCMobile.Apollo;

import java.util.HashMap;
import java.util.Map;

public class MediaPreload {
    public interface IStatisticUploadListener {
        boolean onUpload(HashMap<String, String> stats);
    }

    public interface IPreloadListener {
        void onInfo(String url, int what, int extra);
    }

    private static final Map<String, String> preloads = new HashMap<>();
    private static final Map<String, String> options = new HashMap<>();
    private static IStatisticUploadListener statisticListener;

    public static synchronized void SetStatisticUploadListener(IStatisticUploadListener listener) {
        statisticListener = listener;
    }

    public static synchronized void SetOption(String key, String value) {
        options.put(key, value);
    }

    public static synchronized void Add(String key, String url, Map<String, String> headers, IPreloadListener listener) {
        preloads.put(key, url);
    }

    public static synchronized void Remove(String key) {
        preloads.remove(key);
    }
}
