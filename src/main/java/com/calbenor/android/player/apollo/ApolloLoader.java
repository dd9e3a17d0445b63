/*
 * Starts the Apollo runtime and checks that its native libraries are present. init initializes
 * Apollo and then its MediaPlayer globals. ensureInitialized, which PlayerFactory calls to pick a
 * player, returns at once while the static initialized flag is set. Otherwise it looks for every
 * required .so file in the app's apollolibs folder, and sets the flag when all of them are found.
 */
package com.calbenor.android.player.apollo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.UCMobile.Apollo.Apollo;
import com.UCMobile.Apollo.Global;
import com.UCMobile.Apollo.MediaPlayer;
import com.UCMobile.Apollo.util.ContextUtils;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApolloLoader {
    private static final String TAG = "a";

    private static int initAttempts;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static boolean initialized = true;

    private static boolean initRequested;

    /**
     * Apollo must be initialized before the MediaPlayer globals, so keep this order.
     */
    public static void init(Context context) {
        Apollo.initialize(context, 1);
        MediaPlayer.globalInitialization(context);
    }

    /**
     * Any Throwable from the file check is printed and turned into false, so PlayerFactory falls
     * back to the platform player instead of failing.
     */
    public static boolean ensureInitialized(Context context) {
        DebugLog.debug(TAG, "checkApolloInit");

        if (initialized) {
            return true;
        }
        try {
            return checkNativeLibs(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DebugLog.debug(TAG, "checkApolloInit false");
        return false;
    }

    // Checks that every required native library is present in the Apollo library folder.
    private static boolean checkNativeLibs(Context context){
        DebugLog.debug(TAG, "isInitialized");

        try {
            String defaultPath = prepareSoPath(context);

            File dataDir = new File(defaultPath);
            if (dataDir.exists() && dataDir.isDirectory()) {
                String[] files = dataDir.list();
                // File.list returns null on an I/O error, and that case falls through to false.
                if (null != files) {
                    // binarySearch needs a sorted array; a missing library name gives a negative
                    // index and fails the check at once.
                    Arrays.sort(files);

                    List<String> aList = requiredLibs();

                    for (String L : aList) {
                        if (Arrays.binarySearch(files, L) < 0) {
                            DebugLog.debug(TAG, "isInitialized false, Native libs %s not exists! L = " + L);

                            return false;
                        }
                    }

                    DebugLog.debug(TAG, "isInitialized true");
                    initialized = true;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.debug(TAG, "isInitialized false");
        return false;
    }

    private static String prepareSoPath(Context context) {
        // As a side effect, this stores the folder (data dir, then apollolibs and a separator) in
        // the shared Global.gApolloSoPath before returning it.
        Global.gApolloSoPath = ContextUtils.getDataDir(context) + "apollolibs" + File.separator;
        return Global.gApolloSoPath;
    }

    /**
     * Builds a fresh list on each call of the four library files that must all exist; adding a
     * name here makes the check stricter.
     */
    private static List<String> requiredLibs() {
        List<String> aList = new ArrayList<>();
        aList.add("libffmpeg.so");
        aList.add("libinitHelper.so");
        aList.add("librotate.so");
        aList.add("libu3player.so");

        return aList;
    }
}
