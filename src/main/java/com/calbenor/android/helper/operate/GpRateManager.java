/*
 * Decides when to show the rating dialog and shows it. Three counting rules for launches, video
 * posts and interactions take their limits from the online config, falling back to 3, 2 and 10;
 * RuleManager checks whether any has reached its limit. shouldShowDialog adds the config switch, a
 * per-version shown flag and a minimum interval since the last showing, which recordDialogTime and
 * saveShownStatus write back. showDialog keeps one dialog instance and logs an exposure each time
 * it actually appears.
 */
package com.calbenor.android.helper.operate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.ui.widgets.GpRateDialog;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.AppUtil;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.Locale;

public class GpRateManager {

    private static GpRateManager instance;

    public static final String TAG = "a";

    /**
     * The dialog currently in use; cleared when it is dismissed or when its owner activity has
     * finished.
     */
    private GpRateDialog dialog;

    private GpRateManager() {
    }

    public static GpRateManager getInstance() {
        if (instance == null) {
            synchronized (RuleManager.class) {
                if (instance == null) {
                    instance = new GpRateManager();
                }
            }
            instance = new GpRateManager();
        }
        return instance;
    }

    /**
     * Read on every call, so limits and the switch follow the latest online config; null when no
     * config data is loaded.
     */
    private static OnlineConfigResponse.GPRateRule getGpRateRule() {
        OnlineConfigResponse.OnlineData data = ConfigManager.getCurrentData();
        return data == null ? null : data.getGpRateRule();
    }

    public static final IRule launchRule = new CountRule() {
        @NonNull
        @Override
        public String getRuleName() {
            return queryName();
        }

        @Override
        public Integer getRuleTime() {
            return queryTimes();
        }

        Integer queryTimes() {
            OnlineConfigResponse.GPRateRule rateRule = getGpRateRule();
            return rateRule == null ? 3 : rateRule.getLoginTimes();
        }

        @NonNull
        String queryName() {
            return "gp_rate_rule_LAUNCH";
        }
    };
    public static final IRule postVideoRule = new CountRule() {
        @NonNull
        @Override
        public String getRuleName() {
            return queryName();
        }

        @Override
        public Integer getRuleTime() {
            return queryTimes();
        }

        Integer queryTimes() {
            OnlineConfigResponse.GPRateRule rateRule = getGpRateRule();
            return rateRule == null ? 2 : rateRule.getVideoPostTimes();
        }

        @NonNull
        String queryName() {
            return "gp_rate_rule_POST_VIDEO";
        }
    };
    public static final IRule interactionRule = new CountRule() {
        @NonNull
        @Override
        public String getRuleName() {
            return queryName();
        }

        @Override
        public Integer getRuleTime() {
            return queryTimes();
        }

        Integer queryTimes() {
            OnlineConfigResponse.GPRateRule rateRule = getGpRateRule();
            return rateRule == null ? 10 : rateRule.getInteractionTimes();
        }

        @NonNull
        String queryName() {
            return "gp_rate_rule_INTERACTION";
        }
    };

    /**
     * Counts at most one launch per 24 hours (86,400,000 ms): a launch 23 hours after the last
     * counted one is ignored and does not move the stored time.
     */
    public static void onLaunch() {

        //大于24小时
        if ((System.currentTimeMillis() - SharedPrefsUtils.getLong2("gp_rate_dialog_launch_time")) > 86400000L) {
            launchRule.acum();
            SharedPrefsUtils.putLong("gp_rate_dialog_launch_time", System.currentTimeMillis());
        }
    }

    public static boolean shouldShowDialog() {
        OnlineConfigResponse.GPRateRule rateRule = getGpRateRule();
        // A missing rule does not disable the dialog; only a rule that is present with its switch
        // off does.
        if (rateRule != null && !rateRule.isSwitchOn()) {
            return false;
        }

        boolean notYetShown = true;

        String versionInfo = SharedPrefsUtils.getString2("gp_rate_dialog_version", "");
        if (!TextUtils.isEmpty(versionInfo)) {
            JSONObject jsonObject = JSONObject.parseObject(versionInfo);

            String localVer = AppUtil.getVersionName(AppHolder.getContext());
            String version = jsonObject.getString("version_name");
            boolean shown = jsonObject.getBooleanValue("shown");

            DebugLog.debug(TAG, String.format(Locale.ENGLISH, "checkShowGPRateDialog = %s", versionInfo));

            // Blocks only when the stored record names the current version, ignoring case, and
            // says shown; a new version name lets the dialog appear again.
            notYetShown = !(!TextUtils.isEmpty(version) && version.equalsIgnoreCase(localVer) && shown);
        }
        long shownTime = SharedPrefsUtils.getLong2("gp_rate_dialog_time");

        int maxDay = (rateRule == null) ? 15 : rateRule.getInterval();

        // The long literal keeps the product in long arithmetic; with the default 15 days the gap
        // must exceed 1,296,000,000 ms since the last recorded showing.
        boolean timedOut = ((System.currentTimeMillis() - shownTime) > (maxDay * 86400000L));

        return timedOut && notYetShown;
    }

    public static void recordDialogTime() {
        SharedPrefsUtils.putLong("gp_rate_dialog_time", System.currentTimeMillis());
        DebugLog.debug(TAG, "updateGPRateDialogShown");
    }

    public static void saveShownStatus() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.fluentPut("version_name", AppUtil.getVersionName(AppHolder.getContext()));
        jsonObject.fluentPut("shown", true);
        SharedPrefsUtils.putString("gp_rate_dialog_version", JSONObject.toJSONString(jsonObject));
        DebugLog.debug(TAG, "updateGPRateStatus");
    }

    /**
     * A non-Activity context gets a dialog with no owner activity, so the finished-owner check
     * never discards that dialog.
     */
    public void showDialog(Context context) {
        if (context == null) return;

        // One dialog is reused until dismissed, so repeated calls don't stack dialogs. Exposure is
        // logged only when the dialog actually appears.
        // A dialog whose activity is gone can't be shown again, so a fresh one is built instead.
        Activity owner = dialog == null ? null : dialog.getOwnerActivity();
        if (owner != null && (owner.isFinishing() || owner.isDestroyed())) {
            dialog = null;
        }
        if (dialog == null) {
            dialog = new GpRateDialog(context);
            if (context instanceof Activity) {
                dialog.setOwnerActivity((Activity) context);
            }
        }

        if (!dialog.isShowing()) {
            dialog.show();
            ExposureLogInfo info = new ExposureLogInfo();
            info.setPage("home");
            info.setCategory("dialog");
            info.setName("gp_score");

            LogDispatcher.logExposure(info);
        }

        // Set on every call; dismissal clears the field so the next call builds a new dialog.
        dialog.setOnDismissListener(this::onDialogDismissed);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        this.dialog = null;
    }
}
