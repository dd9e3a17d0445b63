package com.calbenor.android.core.manager.checkin;

import android.app.Activity;

/**
 * 升级弹框帮助类
 */
public class UpgradeDialogHelper {

    /**
     * 展示升级弹框
     */
    void show(Activity activity, final boolean isForce, String newVer,
                     String desc, INoticeDialogCallBack callBack) {

    }

    /**
     * Callbacks for the upgrade notice dialog; UpgradeChecker marks an option as chosen on
     * confirm, cancel and close, but not on dismiss.
     */
    interface INoticeDialogCallBack {
        void onConfirmButtonClick();

        void onCancelButtonClick();

        void onCloseButtonClick();

        void onDialogDismiss();

    }

    /**
     * Callback for the download dialog's negative button.
     */
    interface IDownloadDialogCallBack {
        void onNegativeButtonClick();
    }
}
