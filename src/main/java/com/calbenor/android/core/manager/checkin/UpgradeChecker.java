/*
 * Fetches upgrade details through the sign-in request, copies them into an UpgradeInfo, records
 * the latest version and any forced minimum in RunTime, and then decides whether to show the
 * upgrade dialog. Control runs from check to requestUpgradeInfo. Once the network answers, it goes
 * on through applySignInDetail and handleUpgradeInfo to decideUpgrade or showUpgradeOrLatest. The
 * one UpgradeInfo and dialog helper are shared by all later steps, so each response overwrites the
 * fields set before it. Spacing between automatic prompts is kept as a seconds timestamp under
 * "update_time", written by saveUpdateTime and read by isCheckDue.
 */
package com.calbenor.android.core.manager.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.calbenor.android.entity.event.UpgradeEvent;
import com.calbenor.android.entity.setting.SignInResponse;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 升级管理器
 */
public class UpgradeChecker {

    private Activity activity;

    /**
     * One mutable instance reused across responses; values that applySignInDetail never sets, such
     * as updateMode and allowAuto, keep their defaults.
     */
    private UpgradeInfo upgradeInfo;

    /**
     * Picks the branch in handleUpgradeInfo; while it is false, the automatic rules in
     * decideUpgrade apply.
     */
    private boolean manualCheck = false;//是否手动检查

    private UpgradeDialogHelper dialogHelper;

    /**
     * UpgradeInfo starts with its defaults (one-day frequency, update mode 1, auto allowed) until
     * a response fills it.
     */
    public UpgradeChecker(Activity activity) {
        this.activity = activity;
        upgradeInfo = new UpgradeInfo();
        dialogHelper = new UpgradeDialogHelper();
    }

    /**
     * 检查升级
     */
    public void check() {
        startCheck(false);
    }

    private void startCheck(boolean isManual) {
        requestUpgradeInfo();
    }

    private void requestUpgradeInfo() {
        // The sign-in response is also the source of upgrade details; a failed request is ignored,
        // so nothing is shown and no check time is saved.
        MGHttpManager.getInstance().signIn(new MGHttpCallback<SignInResponse>() {
            @Override
            public void onResponseFail(Throwable e) {

            }

            @Override
            public void handleResponse(SignInResponse response) {
                handleSignInResponse(response);
            }

            public void handleSignInResponse(SignInResponse response) {
                // Only status 0 with a non-null detail goes on to the upgrade steps; any non-null
                // response is logged either way.
                if(response != null && response.getStatus() == 0) {
                    SignInResponse.SignInDetail detail = response.getDetail();
                    if(detail != null) {
                        applySignInDetail(detail);
                    }
                }
                if(response != null)
                    DebugLog.debug(response.toString());
            }
        });
    }

    private void applySignInDetail(SignInResponse.SignInDetail detail) {
        upgradeInfo.setAppName(AppHolder.getContext().getResources().getResourceName(R.string.app_name));
        upgradeInfo.setSize(detail.getSize());
        upgradeInfo.setAppVer(detail.getAppVer());
        upgradeInfo.setBgImgUrl(detail.getBgImgUrl());
        upgradeInfo.setDownloadUrl(detail.getDownloadUrl());
        upgradeInfo.setMarketUrl(detail.getDownloadUrl());
        upgradeInfo.setDescription(detail.getContent());
        upgradeInfo.setForce(detail.isForce());
        upgradeInfo.setMd5(detail.getMd5());
        upgradeInfo.setTitle(detail.getTitle());
        // The server gives days and this stores seconds: freq 3 gives 86400 × 3 = 259200. Zero or
        // less gives 0, which makes isCheckDue pass once any second has gone by.
        upgradeInfo.setFrequency(detail.getFreq() > 0 ? TimeUnit.DAYS.toSeconds(1) * detail.getFreq() : 0);
        // Both versions go to RunTime before deciding, since decideUpgrade reads them back from
        // there; appminver changes only on a forced response, so an earlier forced minimum stays
        // otherwise.
        RunTime.setValue("applastver", upgradeInfo.getAppVer());
        if(upgradeInfo.isForce()) {
            RunTime.setValue("appminver", upgradeInfo.getAppVer());
        }
        handleUpgradeInfo();
    }

    private void handleUpgradeInfo() {
        if (manualCheck) {
            showUpgradeOrLatest();
        } else {
            decideUpgrade();
        }
    }

    /**
     * No prompt unless the running version is below the latest. Forced prompts skip the frequency
     * check and save no time; optional ones need both isCheckDue and shouldAutoUpgrade.
     */
    private void decideUpgrade() {
        String lastVer = RunTime.getValue("applastver");
        String minVer = RunTime.getValue("appminver");
        String currentVer = RunTime.getValue("app_ver");
        if(!isOlderVersion(currentVer, lastVer)) {
            return;
        }
        // Example: current "1.2" and stored minimum "1.3" give compareVersions("1.3", "1.2") > 0,
        // so the prompt is forced even if this response was not.
        if(isNewerVersion(currentVer, minVer)) {
            upgradeInfo.setForce(true);
        }
        if(upgradeInfo.isForce()) {
            showUpgradeDialog(false);
        }else {
            if(!isCheckDue(upgradeInfo.getFrequency())) {
                return;
            }
            if (shouldAutoUpgrade(activity, upgradeInfo.isAllowAuto())) {
                showUpgradeDialog(false);
                // Saved only after a shown optional prompt, so a skipped one is tried again on the
                // next check.
                saveUpdateTime();
            } else if(!NetworkUtil.isNetworkConnected()) {
                postUpgradeEvent();
            }
        }
    }



    /**
     * Shows the dialog when the offered version sorts after the running one by String.compareTo,
     * otherwise a toast; the check time is saved either way.
     */
    private void showUpgradeOrLatest() {
        String newVer = upgradeInfo.getAppVer();
        String currentVer = RunTime.getValue("app_ver");
        if (newVer.compareTo(currentVer) > 0) {
            showUpgradeDialog(true);
        } else {
            Toast.makeText(activity, R.string.update_latest, Toast.LENGTH_LONG).show();
        }
        saveUpdateTime();
    }

    /**
     * The callback reads upgradeInfo at tap time, not when the dialog opens, so a newer response
     * changes what a later tap does.
     */
    private void showUpgradeDialog(boolean needUnlock) {
        dialogHelper.show(activity, upgradeInfo.isForce(), upgradeInfo.getAppVer(), upgradeInfo.getDescription(),
                new UpgradeDialogHelper.INoticeDialogCallBack() {
                    private boolean isOptionClicked = false;

                    @Override
                    public void onConfirmButtonClick() {
                        this.isOptionClicked = true;
                        // Only update mode 1, the default, opens a store; an empty market URL
                        // makes the tap do nothing.
                        if (upgradeInfo.getUpdateMode() == 1) {
                            if (TextUtils.isEmpty(upgradeInfo.getMarketUrl())) {
                                return;
                            }
                            // The store app gets the market URL; without that app, the web listing
                            // is built from this app's package name instead.
                            if (ActivityUtils.isPlayStoreAvailable(activity)) {
                                openInPlayStoreApp(activity, upgradeInfo.getMarketUrl());
                            } else {
                                openPlayStoreWeb(activity);
                            }
                        }
                    }

                    @Override
                    public void onCancelButtonClick() {
                        this.isOptionClicked = true;
                        Toast.makeText(activity, "exit app", Toast.LENGTH_SHORT).show();
                        // The one-second delay lets the toast show before the process is killed.
                        AppHolder.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //退出app
                                killApp();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onCloseButtonClick() {
                        this.isOptionClicked = true;
                    }

                    @Override
                    public void onDialogDismiss() {
                    }
                }
        );
    }

    private void postUpgradeEvent() {
        UpgradeEvent updateEvent = new UpgradeEvent(0);
        EventBus.getDefault().post(updateEvent);
    }

    /**
     * Dot-separated parts are compared in turn, numerically when both are digits, so "1.9" sorts
     * before "1.10". An empty value on either side gives false.
     */
    private boolean isOlderVersion(String currentVer, String minVer) {
        return !TextUtils.isEmpty(currentVer) && !TextUtils.isEmpty(minVer) && compareVersions(currentVer, minVer) < 0;
    }

    /**
     * Returns the sign of the first unequal part. A missing part counts as "0", so "1.2" equals
     * "1.2.0". BigInteger keeps long digit runs from overflowing. When either part has a
     * non-digit, text order is used: "1.2a" against "1.10" compares "2a" with "10" and sorts
     * higher, since '2' follows '1'.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = (x.matches("\\d+") && y.matches("\\d+"))
                    ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Same part-by-part rule as isOlderVersion. An empty value on either side gives false.
     */
    private boolean isNewerVersion(String currentVer, String newVer) {
        // True when newVer is above currentVer; decideUpgrade passes the stored minimum as newVer.
        return !TextUtils.isEmpty(newVer) && !TextUtils.isEmpty(currentVer) && compareVersions(newVer, currentVer) > 0;
    }

    /**
     * All three must hold: the "update_auto" setting (true by default), the server's allowAuto,
     * and a network connection.
     */
    private boolean shouldAutoUpgrade(Context context, boolean allowAuto) {
        //是否打开了自动升级
        boolean autoDownload = RunTime.getBoolean("update_auto", true);
        if (!autoDownload) {
            return false;
        }
        //是否允许自动升级
        if (!allowAuto) {
            return false;
        }
        //是否联网
        if (!NetworkUtil.isNetworkConnected()) {
            return false;
        }
        return true;
    }

    private void saveUpdateTime() {
        RunTime.setLong("update_time", System.currentTimeMillis() / 1000);
    }

    /**
     * 是否到了检查更新时间点
     *
     * @return true代表需要检测
     */
    private boolean isCheckDue(long frequency) {
        long checkTime = RunTime.getLong("update_time");
        // Strictly greater: with the default 86400, a check exactly one day after the last save is
        // not yet due.
        return (System.currentTimeMillis()/1000 - checkTime) > frequency;
    }

    /**
     * @param activity Activity
     * @param url 地址
     * 使用Play Store App打开
     */
    private void openInPlayStoreApp(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Limits the intent to the Play Store package; if no activity handles it,
            // startActivity throws and the exception is only printed.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param activity Activity
     *                 使用默认浏览器打开Play Store 网页
     */
    private void openPlayStoreWeb(Activity activity) {
        try {
            String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void killApp() {
        // Ends the app's own process directly rather than finishing its activities.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
