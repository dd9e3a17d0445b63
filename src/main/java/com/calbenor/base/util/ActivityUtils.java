/*
 * Static helpers that guard UI work and read device and app facts. The liveness checks all come
 * down to isActivityAlive, which first walks a context through its ContextWrapper chain to an
 * activity. The fragment, view and plain-context checks add their own null and attach tests on top
 * of that. The other helpers wrap system services or parsers and turn their failures into a
 * default (false, 0, "" or an empty collection) instead of throwing.
 */
package com.calbenor.base.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks and small helpers around activities, fragments, views, packages and the screen.
 */
public class ActivityUtils {

    /**
     * The activity a context stands for, looking through ContextWrappers; null for an application
     * or service context.
     */
    private static Activity findActivity(Context context) {
        // Stops at the first context that is not a wrapper, including a null base context, so the
        // loop always ends.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * True only for a context that belongs to an activity that is neither finishing nor destroyed.
     */
    public static boolean isActivityAlive(Context context) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1). Below that, an activity that is
        // not finishing is taken as alive.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static boolean isActivityValid(Activity activity) {
        // Same check as isActivityAlive under another name.
        return isActivityAlive(activity);
    }

    public static boolean isValidActivity(Context context) {
        // Same check as isActivityAlive under another name.
        return isActivityAlive(context);
    }

    /**
     * A non-activity context (application, service) is valid; an activity context only while
     * alive.
     */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        // The order matters. A context with no activity behind it returns true before
        // isActivityAlive runs, because isActivityAlive would report false for it.
        return findActivity(context) == null || isActivityAlive(context);
    }

    public static boolean isFragmentValid(Fragment fragment) {
        // isAdded and isDetached come first, so a fragment no longer in its activity is rejected
        // before getActivity is used.
        return fragment != null && fragment.isAdded() && !fragment.isDetached()
                && isActivityAlive(fragment.getActivity());
    }

    public static boolean isAlive(Fragment fragment) {
        // The isAlive overloads are aliases of the checks above, chosen by argument type.
        return isFragmentValid(fragment);
    }

    public static boolean isAlive(Context context) {
        return isContextValid(context);
    }

    public static boolean isAlive(View view) {
        // A view is judged by the context it was created with.
        return view != null && isContextValid(view.getContext());
    }

    public static int dpToPx(float dp, Context context) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example,
        // 10dp at density 2.75 is 27.5 + 0.5 = 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int toPx(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int getScreenWidth(Context context) {
        // Size of the display area the resources report, which can leave out the system bars.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Same lookup as StatusBarUtils.getStatusBarHeight, giving 0 when the resource is missing.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Follows the language chosen in the app, not the device.
     */
    public static boolean isRtl() {
        return LanguageManager.getInstance().isRtl();
    }

    /**
     * A window with FLAG_FULLSCREEN hides the status bar, so its content needs no insets.
     */
    public static boolean isImmersive(Activity activity) {
        // False for a null activity or window, rather than throwing.
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static boolean isPlayStoreAvailable(Context context) {
        // Checks only that the Play Store package is present.
        return isAppInstalled(context, "com.android.vending");
    }

    public static int queryActivityCount(Context context, Intent intent) {
        try {
            // 0 means no activity can handle the intent, so starting it would fail.
            return context.getPackageManager().queryIntentActivities(intent, 0).size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Upper-case ISO code of the SIM country, else of the network; "" when neither is known.
     */
    public static String getCountryIso(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The SIM country comes first. The network country is used only when the SIM gives
                // none.
                String iso = tm.getSimCountryIso();
                if (TextUtils.isEmpty(iso)) {
                    iso = tm.getNetworkCountryIso();
                }
                if (!TextUtils.isEmpty(iso)) {
                    // Locale.US keeps the upper-casing independent of the device language.
                    return iso.toUpperCase(Locale.US);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Like getCountryIso, falling back to the country of the default locale.
     */
    public static String getCountry(Context context) {
        String iso = getCountryIso(context);
        // The locale's country can also be empty, so "" is still a possible result.
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry().toUpperCase(Locale.US) : iso;
    }

    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed. For example, " 42 " gives 42, while "4.2" gives
            // defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns whether the text reached the clipboard.
     */
    public static boolean copyText(Context context, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return false;
            }
            // The label "text" is only the clip's description; the clip's content is the text
            // itself.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyToClipboard(Context context, String text) {
        copyText(context, text);
    }

    /**
     * A copy of the intent's extras, or an empty bundle when it has none.
     */
    public static Bundle getExtras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Because this is a copy, changes to the returned bundle do not reach the intent.
        return extras == null ? new Bundle() : new Bundle(extras);
    }

    /**
     * Every non-null value of the bundle as text, under its key.
     */
    public static Map<String, String> bundleToMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    // Values of any type become their String.valueOf text. A HashMap keeps no key
                    // order.
                    map.put(key, String.valueOf(value));
                }
            }
        }
        return map;
    }

    /**
     * A server reply counts as success when it is the JSON envelope with status (or code) 0.
     */
    public static boolean isSuccess(String reply) {
        if (TextUtils.isEmpty(reply)) {
            return false;
        }
        try {
            // Malformed JSON makes fastjson throw, and that is reported as not successful.
            BaseApiModel model = JSON.parseObject(reply, BaseApiModel.class);
            return model != null && model.isSuccessful();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
