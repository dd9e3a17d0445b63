// Plain stand-in for the UC crash SDK's settings record.
package com.uc.crashsdk.export;

public class CustomInfo {
    public String mLogsBackupPathName;
    public String mCrashLogsFolderName;
    public String mAppId;
    public boolean mPrintStackInfos;
    public boolean mEnableStatReport;
    public boolean mUploadUcebuCrashLog;
    public boolean mIsInternational;
    public boolean mBackupLogs;
    public boolean mZipLog;
    public boolean mDebug;
}
