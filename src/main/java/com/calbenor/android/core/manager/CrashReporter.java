/*
 * Wraps the crash SDK's CrashApi in a lazily created singleton that also receives the SDK's
 * ICrashClient callbacks. The constructor builds the API from custom and version info, passes
 * itself as the callback client, then adds request headers and an info callback. Other code then
 * sends foreground state, exit, thread registration, log uploads and stats through the instance.
 * The native library is loaded separately by loadNativeLibrary, which turns itself off on later
 * runs after a failed load. Crash-count callbacks for selected crash types are forwarded to
 * process stat logging.
 */
package com.calbenor.android.core.manager;

import android.content.Context;

import com.calbenor.android.analytics.ProcessStatLog;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.AssetUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;

public class CrashReporter implements ICrashClient {

    /**
     * volatile lets the double-checked getInstance hand out only a fully constructed instance.
     */
    private static volatile CrashReporter instance = null;

    /**
     * Assigned only by the constructor, so it is set once getInstance has returned.
     */
    private static CrashApi crashApi;

    private Context context;

    private CrashReporter() {
        context = AppHolder.getContext();
        crashApi = CrashApi.createInstance(context, buildCustomInfo(), buildVersionInfo(), this, "http://crash-upload.example:8012/upload", true, true, true);

        // Must run after crashApi is assigned, because configureHeaders calls methods on it.
        configureHeaders();
    }

    public static final CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    public void setForegroundState(boolean isForeground) {
        crashApi.setForeground(isForeground);
    }

    public void markNewInstall() {
        crashApi.setNewInstall();
    }

    public void reportExit() {
        // SDK failures are caught and printed, so exit reporting from untrackActivity never throws
        // into the lifecycle callback.
        try {
            crashApi.onExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerThread(final String threadName) {
        try {
            crashApi.registerThread(17, threadName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadLogs() {
        try {
            crashApi.uploadCrashLogs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportStats(boolean sync) {
        try {
            crashApi.reportCrashStats(sync);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CustomInfo buildCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        // Crash logs are backed up under the app's crash directory, in a folder named Crash.
        customInfo.mLogsBackupPathName = AppStorage.getInstance().getCrashDir().getAbsolutePath(); // crash save dir path
        customInfo.mCrashLogsFolderName = "Crash";
        customInfo.mAppId = "YOUR_CRASH_APP_ID";
        customInfo.mPrintStackInfos = true;
        customInfo.mEnableStatReport = true;
        customInfo.mUploadUcebuCrashLog = false;  // false means we do not need to send ucebu crash log
        customInfo.mIsInternational = true;
        customInfo.mBackupLogs = true;
        customInfo.mZipLog = true;
        customInfo.mDebug = false;
        return customInfo;
    }

    private VersionInfo buildVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        // The version comes from the runtime value app_ver.
        versionInfo.mVersion = RunTime.getValue("app_ver");
        versionInfo.mBuildId = "190104180222";
        return versionInfo;
    }

    @Override
    public void onLogGenerated(File log, String crashTime) {
        DebugLog.debug("CrashDataManager", "onLogGenerated:" + log);
    }

    @Override
    public void onIsolatedProcessLogGenerated(String processName, File log, String crashTime) {
        DebugLog.debug("CrashDataManager", "onIsolatedProcessLogGenerated:" + log);
    }

    @Override
    public File onBeforeUploadLog(File log) {
        DebugLog.debug("CrashDataManager", "onBeforeUploadLog:" + log);
        // Returns the same file unchanged, so the original log is what gets uploaded.
        return log;
    }

    @Override
    public String onGetCallbackInfo(String key, boolean unuse) {
        // Adds no extra callback info for any key.
        return null;
    }

    @Override
    public void onCrashRestarting(boolean isJavaOOM) {
        DebugLog.debug("CrashDataManager", " isJava: " + isJavaOOM);
    }

    @Override
    public void onAddCrashStats(String processName, int crashType, int crashNums) {
        DebugLog.debug("CrashDataManager", " onAddCrashStats -> processName:" + processName);
        // Only the listed type codes are forwarded to ProcessStatLog. Any other code is only
        // logged.
        switch (crashType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                ProcessStatLog.reportProcessStat(processName, crashType, crashNums);
                break;
            default:
                break;
        }
    }

    public void configureHeaders() {
        // The channel comes from app assets, the country from ActivityUtils, and the utdid from
        // UTDevice. All are read once here.
        crashApi.addHeaderInfo("channel", AssetUtils.getChannelId());
        crashApi.addHeaderInfo("country", ActivityUtils.getCountry(AppHolder.getContext()));
        crashApi.addHeaderInfo("utdid", com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext()));

        // The lambda builds the info string each time the SDK calls it, not at registration.
        crashApi.registerInfoCallback("OpenGLES i:", 17, () -> buildGlInfo());

    }

    private static String buildGlInfo() throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("sdkVN:").append(com.garbeto.media.facade.MediaSdkInfo.getVersionName());
        builder.append(";sdkVC:").append(com.garbeto.media.facade.MediaSdkInfo.getVersionCode());
        builder.append(";glRenderer:").append(com.garbeto.media.facade.MediaSdkInfo.getGlRenderer());
        builder.append(";glVersion:").append(com.garbeto.media.facade.MediaSdkInfo.getGlVersion());
        // Hardware encode support is added only when ActivityUtils reports an SDK level of at
        // least 18.
        if (ActivityUtils.isSdkAtLeast(18)) {
            builder.append(";supportCodec:").append(com.garbeto.media.facade.MediaSdkInfo.supportsHardwareEncode());
        }
        return builder.toString();
    }

    public void loadNativeLibrary() {
        // The flag is stored in shared preferences after a failed load, so once it is true the
        // native library is never tried again on later starts.
        if (SharedPrefsUtils.getBoolean2("is_run_crash_sdk", false)) {
            return;
        }

        try {
            System.loadLibrary("crashsdk");
            crashApi.crashSoLoaded();
            registerThread(null);
        } catch (Throwable tr) {
            SharedPrefsUtils.putBoolean("is_run_crash_sdk", true);
        }
    }
}
