// Plain stand-in for the UC crash SDK (a closed native crash collector with its own upload
// host). It keeps what the app hands it; no native handler is installed and nothing is uploaded.
package com.uc.crashsdk.export;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class CrashApi {
    private final CustomInfo customInfo;
    private final VersionInfo versionInfo;
    private final ICrashClient client;
    private final String uploadUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Callable<String>> infoCallbacks = new LinkedHashMap<>();
    private boolean foreground;
    private boolean newInstall;

    private CrashApi(CustomInfo customInfo, VersionInfo versionInfo, ICrashClient client, String uploadUrl) {
        this.customInfo = customInfo;
        this.versionInfo = versionInfo;
        this.client = client;
        this.uploadUrl = uploadUrl;
    }

    /**
     * Context and the three log switches are ignored here; the UC SDK uses them to pick which
     * crash logs it collects.
     */
    public static CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
                                          ICrashClient client, String uploadUrl, boolean enableJavaLog,
                                          boolean enableNativeLog, boolean enableUnexpLog) {
        return new CrashApi(customInfo, versionInfo, client, uploadUrl);
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setNewInstall() {
        this.newInstall = true;
    }

    public void onExit() {
    }

    public void registerThread(int logType, String threadName) {
    }

    /**
     * Empty here; the SDK sends stored crash logs to its upload host.
     */
    public void uploadCrashLogs() {
    }

    public void reportCrashStats(boolean sync) {
    }

    public void addHeaderInfo(String key, String value) {
        headers.put(key, value);
    }

    public void registerInfoCallback(String name, int logType, Callable<String> callback) {
        infoCallbacks.put(name, callback);
    }

    public void crashSoLoaded() {
    }
}
