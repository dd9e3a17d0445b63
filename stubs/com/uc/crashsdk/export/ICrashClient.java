// Plain stand-in for the UC crash SDK's client callbacks.
package com.uc.crashsdk.export;

import java.io.File;

public interface ICrashClient {
    void onLogGenerated(File log, String crashTime);

    void onIsolatedProcessLogGenerated(String processName, File log, String crashTime);

    File onBeforeUploadLog(File log);

    String onGetCallbackInfo(String key, boolean unused);

    void onCrashRestarting(boolean isJavaOOM);

    void onAddCrashStats(String processName, int crashType, int crashNums);
}
