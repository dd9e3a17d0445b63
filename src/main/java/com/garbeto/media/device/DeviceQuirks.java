/*
 * Reports whether the current device matches one of a few fixed model strings, read from
 * android.os.Build. Most checks join BRAND, a space and MODEL into one string and look for each
 * listed entry in it, returning true on the first hit; the check with its own doc comment looks at
 * MODEL alone. Matching uses case-sensitive substring search, so a longer model name that contains
 * an entry also matches.
 */
package com.garbeto.media.device;

import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class DeviceQuirks {

    private static final String[] nexus5Models = new String[]{"Nexus 5"};
    private static final String[] oppoNexus6pModels = new String[]{"OPPO R9", "Nexus 6P"};
    private static final String[] sonyF5122Models = new String[]{"Sony F5122"};
    private static final String[] huaweiEvaAl10Models = new String[]{"HUAWEI EVA-AL10"};
    private static final String[] meizuPro6Models = new String[]{"Meizu PRO 6"};

    public static boolean isHuaweiEvaAl10() {
        List<String> models = Arrays.asList(huaweiEvaAl10Models);
        for (String model : models) {
            String deviceModel = Build.MODEL;
            // Example: BRAND "Acme" and MODEL "X 10 Pro" give "Acme X 10 Pro", which would match
            // an entry "Acme X 10".
            String brandModel = Build.BRAND + " " + deviceModel;
            if (!TextUtils.isEmpty(brandModel)) {
                if (brandModel.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSonyF5122() {
        List<String> models = Arrays.asList(sonyF5122Models);
        for (String model : models) {
            String deviceModel = Build.MODEL;
            String brandModel = Build.BRAND + " " + deviceModel;
            if (!TextUtils.isEmpty(brandModel)) {
                if (brandModel.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches against the model name only, without the brand prefix.
     */
    public static boolean isOppoR9OrNexus6P() {
        List<String> models = Arrays.asList(oppoNexus6pModels);
        for (String model : models) {
            String deviceModel = Build.MODEL;
            // An empty MODEL is skipped, so such a device matches nothing here.
            if (!TextUtils.isEmpty(deviceModel)) {
                if (deviceModel.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isMeizuPro6() {
        List<String> models = Arrays.asList(meizuPro6Models);
        for (String model : models) {
            String deviceModel = Build.MODEL;
            String brandModel = Build.BRAND + " " + deviceModel;
            if (!TextUtils.isEmpty(brandModel)) {
                if (brandModel.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

}
