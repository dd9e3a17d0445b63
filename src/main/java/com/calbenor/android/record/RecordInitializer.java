/*
 * Registers the record module's implementations of logging, background music, pasters, user login,
 * navigation, upload, drafts and online config on the shared RecordBridge singleton, once per
 * process. Callers may run init any number of times. After the first run the flag skips all work
 * without taking the lock.
 */
package com.calbenor.android.record;

import com.ali.android.record.bridge.RecordBridge;
import com.calbenor.android.record.impl.RecordBgMusicImpl;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.record.impl.RecordLogReporter;
import com.calbenor.android.record.impl.RecordNavigator;
import com.calbenor.android.record.impl.RecordOnlineConfig;
import com.calbenor.android.record.impl.RecordPasterLoader;
import com.calbenor.android.record.impl.RecordUploadImpl;
import com.calbenor.android.record.impl.RecordUserLogin;

/**
 * 视频编辑初始化入口
 */
public class RecordInitializer {

    /**
     * Written only inside the lock. It is checked outside the lock to skip locking after setup,
     * and checked again inside so two racing threads do not both register.
     */
    private static boolean initialized = false;

    public static void init() {
        if (!initialized) {

            //只执行一次
            synchronized (RecordInitializer.class) {
                if (!initialized) {
                    RecordBridge.getInstance().setLog(RecordLogReporter.getInstance());
                    RecordBridge.getInstance().setBgMusic(RecordBgMusicImpl.getInstance());
                    RecordBridge.getInstance().setPaster(RecordPasterLoader.getInstance());
                    RecordBridge.getInstance().setUserLogin(RecordUserLogin.getInstance());
                    // Navigator is the only registration made from a new object rather than a
                    // getInstance singleton.
                    RecordBridge.getInstance().setNavigator(new RecordNavigator());
                    RecordBridge.getInstance().setUpload(RecordUploadImpl.getInstance());
                    RecordBridge.getInstance().setDraft(RecordDraftImpl.getInstance());
                    RecordBridge.getInstance().setOnlineConfig(RecordOnlineConfig.getInstance());
                }

                // Set after the registrations, so the flag is true whenever the lock is released.
                initialized = true;
            }
        }
    }

}
