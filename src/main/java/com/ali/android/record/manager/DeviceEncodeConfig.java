/*
 * Chooses a video encode width, height and bitrate for the running device by matching its
 * "BRAND-MODEL" string as a prefix against JSON entry lists. The online config array from
 * RecordBridge is searched first, then a built-in fallback array, and the first entry that matches
 * wins. The result, including a null "no match", is computed once by getEncodeConfig and cached
 * until loadConfig is called again. The single instance is created on the first getInstance call,
 * and its constructor loads the online config.
 */
package com.ali.android.record.manager;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ali.android.record.bridge.RecordBridge;

/**
 * Device encoding configs
 */
public class DeviceEncodeConfig {

    public static class EncodeConfig {
        public int width, height;
        public int bitrate;
    }

    private static DeviceEncodeConfig sInstance = null;
    /**
     * Ordered search list: when present, the online array sits at index 0 so its entries win over
     * the built-in array.
     */
    private ArrayList<JSONArray> jsonConfigs = new ArrayList<>();
    private EncodeConfig encodeConfig;
    private boolean needsLookup = true;

    public static DeviceEncodeConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceEncodeConfig();
        }
        return sInstance;
    }

    private DeviceEncodeConfig() {
        // A null online config becomes an empty string, so only the built-in array is loaded.
        String onlineConfig = RecordBridge.getInstance().getOnlineConfig() != null ? RecordBridge.getInstance().getOnlineConfig().getVideoEncodeDatas() : "";
        loadConfig(onlineConfig);
    }

    /**
     * Replaces all arrays. If the online string fails to parse, the catch is reached before the
     * built-in array is added, so the list stays empty and every lookup returns null.
     */
    public void loadConfig(String config) {
        jsonConfigs.clear();
        try {
            if (!TextUtils.isEmpty(config)) {
                jsonConfigs.add(new JSONArray(config));
            }
            jsonConfigs.add(new JSONArray("[{\"brand_model\":[\"alps-Aqua T4\", \"orange-C5303\", \"motorola-XT1056\", \"motorola-XT1060\", \"Sony-C5302\", \"motorola-XT1052\", \"motorola-XT1058\", \"motorola-XT1030\", \"motorola-XT1060\", \"motorola-XT1080\"], \"width\":\"400\", \"height\":\"768\", \"bps\":\"2800\"}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clears the cache so the next getEncodeConfig searches the new arrays.
        needsLookup = true;
        encodeConfig = null;
    }

    /**
     * Returns the first entry with a brand_model string that deviceInfo starts with, e.g.
     * "Maker-X10" matches an entry listing "Maker-X1". Empty strings are skipped, because every
     * string starts with "". An entry without a brand_model array throws, which ends the whole
     * search with null.
     */
    private JSONObject findMatchingConfig(String deviceInfo) {
        try {
            for (JSONArray _configs : jsonConfigs) {
                for (int i = 0; i < _configs.length(); ++i) {
                    JSONObject entry = _configs.getJSONObject(i);
                    JSONArray brandModels = entry.getJSONArray("brand_model");
                    for (int j = 0; j < brandModels.length(); ++j) {
                        String brandModel = brandModels.optString(j);
                        if (!TextUtils.isEmpty(brandModel) && deviceInfo.startsWith(brandModel)) {
                            return entry;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public EncodeConfig getEncodeConfig() {
        // Repeat calls return the cached result, including null, without searching again.
        if (!needsLookup) {
            return encodeConfig;

        } else {
            needsLookup = false;
            StringBuilder buf = new StringBuilder();
            String deviceInfo = buf.append(Build.BRAND).append("-").append(Build.MODEL).toString();
            JSONObject entry = findMatchingConfig(deviceInfo);
            if (entry != null) {
                try {
                    encodeConfig = new EncodeConfig();
                    // Values are stored as strings; a missing key or a non-numeric string drops
                    // the whole config to null rather than keeping a partial one.
                    encodeConfig.height = Integer.parseInt(entry.getString("height"));
                    encodeConfig.width = Integer.parseInt(entry.getString("width"));
                    encodeConfig.bitrate = Integer.parseInt(entry.getString("bps"));

                } catch (JSONException | NumberFormatException e) {
                    encodeConfig = null;
                }
            } else {
                encodeConfig = null;
            }
        }

        return encodeConfig;

    }

}
