/*
 * Finds the name of a process and tells whether the current process is the app's main one.
 * getProcessName first scans ActivityManager's running app processes for the pid, then reads
 * /proc/<pid>/cmdline, and answers "unknown" if both fail. The current name and the main-process
 * flag are each cached in a static field after the first lookup. Both lookups need
 * AppHolder.getContext() to return a context.
 */
package com.calbenor.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessUtils {
    private static String processNameCache;
    private static Boolean mainProcessCache;
    
    public static String getCurrentProcessName() {
        // getProcessName never returns an empty string ("unknown" at worst), so after the first
        // call the cache is always used.
        if(TextUtils.isEmpty(processNameCache)) {
            int pid = android.os.Process.myPid();
            processNameCache = getProcessName(pid);
        }
        return processNameCache;
    }
    
    public static String getProcessName(int pid) {
        ActivityManager manager = (ActivityManager) AppHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        String processName = null;
        // A null list goes straight to the cmdline fallback.
        if(processes != null) {
            for(ActivityManager.RunningAppProcessInfo process : processes) {
                if(process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        // Fall back to the process command line
        if(TextUtils.isEmpty(processName)) {
            BufferedReader cmdlineReader = null;
            try {
                // ISO-8859-1 maps each byte to one char, and trim strips characters up to the
                // space, NUL included, so "app\0" becomes "app".
                cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline"), "iso-8859-1"));
                processName = cmdlineReader.readLine();
                if(processName != null) {
                    processName = processName.trim();
                }
            } catch(IOException exception) {
            
            } finally {
                if(cmdlineReader != null) {
                    try {
                        cmdlineReader.close();
                    } catch(IOException ignored) {
                    
                    }
                }
            }
        }
        return TextUtils.isEmpty(processName) ? "unknown" : processName;
    }
    
    public static boolean isMainProcess() {
        if(mainProcessCache == null) {
            String packageName = AppHolder.getContext().getPackageName();
            String processName = getCurrentProcessName();
            // The main process is the one named exactly after the package, so a process named
            // "app:remote" in package "app" gives false.
            mainProcessCache = packageName.equals(processName);
        }
        return mainProcessCache;
    }
}
