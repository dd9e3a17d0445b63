/*
 * Exercises GpRateManager and RuleManager through the shared preferences they count in and the
 * online config that sets their limits. Each test starts from cleared preferences and empty online
 * data, which leaves the default rules in force. Counts are then moved by calling the rules
 * directly or by backdating stored times, and shouldShowDialog is read after each step.
 */
package com.calbenor.android.helper.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules behind the rate dialog: when launches, posts and interactions count, and when the
 * dialog may ask again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpRateRulesTest {

    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        // Preferences and the online config are held in statics that outlive one test method.
        SharedPrefsUtils.getSharedPrefs().edit().clear().commit();
        // Empty online data puts the default thresholds, interval and switch back in force.
        ConfigManager.applyOnlineData(new OnlineConfigResponse.OnlineData());
    }

    @Test
    public void launchesCountOncePerDayUpToThreeByDefault() {
        GpRateManager.onLaunch();
        GpRateManager.onLaunch();
        // Two launches on the same day count once.
        assertEquals(1, SharedPrefsUtils.getInt2("gp_rate_rule_launch", 0));
        for (int day = 1; day < 3; day++) {
            assertFalse(RuleManager.getInstance().hasReachedLimit());
            // Backdating the last counted launch by a day and a second makes the next launch count
            // as a new day. The count goes 1, 2, 3 over the loop, and the limit is reached only
            // after the third.
            SharedPrefsUtils.putLong("gp_rate_dialog_launch_time", System.currentTimeMillis() - DAY - 1000);
            GpRateManager.onLaunch();
        }
        assertTrue(RuleManager.getInstance().hasReachedLimit());
        RuleManager.getInstance().resetAllRules();
        assertFalse(RuleManager.getInstance().hasReachedLimit());
    }

    @Test
    public void onlineRuleSetsThresholdsIntervalAndSwitch() {
        ConfigManager.applyOnlineData(JSON.parseObject(
                "{\"gp_rate_rule\":{\"login_times\":5,\"post_video\":1,\"interaction\":4,\"interval\":1,\"rule_switch\":1}}",
                OnlineConfigResponse.OnlineData.class));
        // Interaction needs four here, so one interaction leaves the limit unreached. One post
        // against a threshold of one reaches it, so a single rule at its threshold is enough.
        GpRateManager.interactionRule.acum();
        assertFalse(RuleManager.getInstance().hasReachedLimit());
        GpRateManager.postVideoRule.acum();
        assertTrue(RuleManager.getInstance().hasReachedLimit());

        assertTrue(GpRateManager.shouldShowDialog());
        GpRateManager.recordDialogTime();
        assertFalse(GpRateManager.shouldShowDialog());
        // One day is this rule's interval, where the default would wait fifteen.
        SharedPrefsUtils.putLong("gp_rate_dialog_time", System.currentTimeMillis() - 2 * DAY);
        assertTrue(GpRateManager.shouldShowDialog());

        // A switch of zero keeps the dialog off even though the one-day interval has passed.
        ConfigManager.applyOnlineData(JSON.parseObject("{\"gp_rate_rule\":{\"interval\":1,\"rule_switch\":0}}",
                OnlineConfigResponse.OnlineData.class));
        assertFalse(GpRateManager.shouldShowDialog());
    }

    @Test
    public void ratingBlocksOnlyTheVersionThatWasRated() {
        // The stored record says a different version name was rated, so the current version may
        // still ask; saveShownStatus then records the current one.
        SharedPrefsUtils.putString("gp_rate_dialog_version", "{\"version_name\":\"0.9\",\"shown\":true}");
        assertTrue(GpRateManager.shouldShowDialog());
        GpRateManager.saveShownStatus();
        assertFalse(GpRateManager.shouldShowDialog());
    }
}
