/*
 * Resolves the app's storage directories under one base directory. That base is the app-specific
 * external files directory when external storage is mounted, and the internal files directory
 * otherwise. init must run first: it stores the Context, registers a receiver for media mount and
 * removal broadcasts, and picks the base directory, which each broadcast reselects. Getters create
 * subfolders on demand through getStorageDir: ten under the Record folder, eight directly under
 * the base including Record itself, and one under the public DCIM folder. The base directory and
 * its availability flag are shared state replaced whenever storage changes.
 */
package com.calbenor.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;

public class AppStorage {
    /**
     * Within this class it serves only as the log tag in getStorageDir; no directory is created
     * with this name.
     */
    public static final String rootDirName = "a";

    /**
     * The folder names are public and non-final, so changing one at runtime redirects every later
     * getter call that uses it. Folders already on disk are not moved.
     */
    public static String videoDirName = "Video";
    public static String audioDirName = "Audio";
    public static String imageDirName = "Image";
    public static String magicDirName = "Magic";
    public static String tempDirName = "Temp";
    public static String draftDirName = "Draft";
    public static String musicDirName = "Music";
    public static String configDirName = "Config";
    public static String downloadDirName = "Download";
    public static String recordDirName = "Record";
    public static String presetDirName = "Preset";
    public static String apkDirName = "Apk";
    public static String logDirName = "Log";
    public static String vlogDirName = "VLog";
    public static String shareDirName = "Share";
    public static String avatarDirName = "Avatar";
    public static String crashDirName = "Crash";
    public static String vakaDirName = "Vaka";
    public static String uploadDirName = "Upload";

    private Context context;
    private File baseDir;
    private boolean externalStorageAvailable;

    private BroadcastReceiver storageReceiver;

    private AppStorage() {
    }

    private static AppStorage instance;

    /**
     * Lazily creates the single instance. The object cannot resolve directories until init has
     * supplied a Context, because selectBaseDir dereferences context.
     */
    public static AppStorage getInstance() {
        if (instance == null) {
            synchronized (AppStorage.class) {
                if (instance == null)
                    instance = new AppStorage();
            }
        }
        return instance;
    }

    boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the flag from the current storage state and reselects the base directory. It runs
     * at registration, on each mount or removal broadcast, and from getBaseDir when the cached
     * directory is missing.
     */
    void updateBaseDir() {
        if (isExternalStorageMounted()) {
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }

        selectBaseDir(externalStorageAvailable);
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable, so baseDir may
     * become null. The null check only skips mkdirs, and getBaseDir can then hand null to callers.
     */
    void selectBaseDir(boolean external) {
        baseDir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (baseDir != null && !baseDir.exists()) {
            baseDir.mkdirs();
        }
    }

    /**
     * Holds the given Context for the singleton's lifetime. Calling init twice registers a second
     * receiver.
     */
    public void init(Context context) {
        this.context = context;
        registerStorageReceiver();
    }

    void registerStorageReceiver() {
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // TODO 此方法在主线程执行，如果方法执行时间较长，则会阻塞主线程
                updateBaseDir();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        context.registerReceiver(storageReceiver, filter);
        // Picks the initial base directory right away, since no broadcast arrives until the
        // storage state changes.
        updateBaseDir();
    }

    /**
     * Returns dir/name, creating it and any missing parents if absent. A failed mkdirs is only
     * logged, so the returned File may not exist. If dir is null, the name resolves relative to
     * the working directory.
     */
    public File getStorageDir(File dir, String name) {
        File storageDir = new File(dir, name);
        if (!storageDir.exists()) {
            boolean result = storageDir.mkdirs();
            if (!result) {
                DebugLog.error(rootDirName,"getStorageDir mkdirs failed, " + storageDir);
            }
        }

        return storageDir;
    }

    /**
     * Reruns storage detection when the cached directory is null or has been deleted, for example
     * when storage is removed before the broadcast is handled. It then returns whatever was
     * chosen, possibly null.
     */
    public File getBaseDir() {
        if(baseDir == null || !baseDir.exists()){
            updateBaseDir();
        }
        return baseDir;
    }

    public File getRecordDir() {
        return getStorageDir(getBaseDir(), recordDirName);
    }

    public File getDownloadDir() {
        return getStorageDir(getRecordDir(), downloadDirName);
    }

    public File getConfigDir() {
        return getStorageDir(getRecordDir(), configDirName);
    }

    public File getMusicDir() {
        return getStorageDir(getRecordDir(), musicDirName);
    }

    public File getDraftDir() {
        return getStorageDir(getRecordDir(), draftDirName);
    }

    public File getImageDir() {
        return getStorageDir(getRecordDir(), imageDirName);
    }

    public File getAudioDir() {
        return getStorageDir(getRecordDir(), audioDirName);
    }

    public File getTempDir() {
        return getStorageDir(getRecordDir(), tempDirName);
    }

    public File getVideoDir() {
        // Unlike the other getters, this one also passes the folder path to FileUtil.prepareDir
        // after creating it.
        File videoDir = getStorageDir(getRecordDir(), videoDirName);
        FileUtil.prepareDir(videoDir.getAbsolutePath());
        return videoDir;
    }

    public File getUploadDir(){
        return getStorageDir(getRecordDir(), uploadDirName);
    }

    public File getMagicDir() {
        return getStorageDir(getRecordDir(), magicDirName);
    }

    public File getApkDir() {
        return getStorageDir(getBaseDir(), apkDirName);
    }

    public File getShareDir() {
        return getStorageDir(getBaseDir(), shareDirName);
    }

    public File getVlogDir() {
        return getStorageDir(getBaseDir(), vlogDirName);
    }

    public File getAvatarDir() {
        return getStorageDir(getBaseDir(), avatarDirName);
    }

    public File getLogDir() {
        return getStorageDir(getBaseDir(), logDirName);
    }

    public File getPresetDir() {
        return getStorageDir(getBaseDir(), presetDirName);
    }

    public File getCrashDir() {
        return getStorageDir(getBaseDir(), crashDirName);
    }

    public File getVakaDir() {
        // Bypasses the base directory and uses the shared DCIM folder, so this location does not
        // follow the internal/external switch.
        return getStorageDir(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), vakaDirName);
    }
}
