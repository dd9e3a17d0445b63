/*
 * Holds one shared instance that other modules fill with service implementations through setters,
 * and that recording code reads through getters. Seven getters (background music, paster, login,
 * upload, draft, online config, log) call the registered IRecordInit once when their field is
 * null, then return the field. So setInit must run before any of those getters meets a null field.
 * Only the navigator getter skips that step.
 */
package com.ali.android.record.bridge;

import com.ali.android.record.bridge.inter.INavigator;
import com.ali.android.record.bridge.inter.IRecordBgMusic;
import com.ali.android.record.bridge.inter.IRecordDraft;
import com.ali.android.record.bridge.inter.IRecordInit;
import com.ali.android.record.bridge.inter.IRecordLog;
import com.ali.android.record.bridge.inter.IRecordOnlineConfig;
import com.ali.android.record.bridge.inter.IRecordPaster;
import com.ali.android.record.bridge.inter.IRecordUpload;
import com.ali.android.record.bridge.inter.IUserLogin;

/*
*录制模块的桥接类，负责和其他模块进行交互，如登录等
* */
public class RecordBridge {

    /**
     * Created when the class is loaded, so getInstance never returns null and always returns this
     * same object.
     */
    private static final RecordBridge instance = new RecordBridge();

    public static RecordBridge getInstance() {
        return instance;
    }

    /**
     * Private so the static instance stays the only one.
     */
    private RecordBridge() {

    }

    private IUserLogin userLogin;

    private IRecordUpload upload;

    private IRecordPaster paster;

    private IRecordBgMusic bgMusic;

    private IRecordDraft draft;

    private IRecordOnlineConfig onlineConfig;

    private IRecordLog log;

    private INavigator navigator;

    private IRecordInit init;

    /**
     * Same pattern as the other six lazy getters. If bgMusic is null, recordInit runs and the
     * field is read again. The result is still null when that call sets nothing, so callers must
     * handle null. If init was never set, this throws NullPointerException.
     */
    public IRecordBgMusic getBgMusic() {
        if (bgMusic == null) {
            init.recordInit();
        }
        return bgMusic;
    }

    public void setBgMusic(IRecordBgMusic bgMusic) {
        this.bgMusic = bgMusic;
    }

    public IRecordPaster getPaster() {
        if (paster == null) {
            init.recordInit();
        }
        return paster;
    }

    public void setPaster(IRecordPaster paster) {
        this.paster = paster;
    }

    public IUserLogin getUserLogin() {
        if (userLogin == null) {
            init.recordInit();
        }
        return userLogin;
    }

    public void setUserLogin(IUserLogin userLogin) {
        this.userLogin = userLogin;
    }

    public void setNavigator(INavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * No recordInit fallback here: returns null until setNavigator is called.
     */
    public INavigator getNavigator() {
        return navigator;
    }

    public IRecordUpload getUpload() {
        if (upload == null) {
            init.recordInit();
        }
        return upload;
    }

    public void setUpload(IRecordUpload upload) {
        this.upload = upload;
    }

    public IRecordDraft getDraft() {
        if (draft == null) {
            init.recordInit();
        }
        return draft;
    }

    public void setDraft(IRecordDraft draft) {
        this.draft = draft;
    }

    public IRecordOnlineConfig getOnlineConfig() {
        if (onlineConfig == null) {
            init.recordInit();
        }
        return onlineConfig;
    }

    public void setOnlineConfig(IRecordOnlineConfig onlineConfig) {
        this.onlineConfig = onlineConfig;
    }

    public IRecordLog getLog() {
        if (log == null) {
            init.recordInit();
        }
        return log;
    }

    public void setLog(IRecordLog log) {
        this.log = log;
    }

    /**
     * Must be called before any lazy getter finds its field empty, because those getters call init
     * without a null check.
     */
    public void setInit(IRecordInit init) {
        this.init = init;
    }
}
