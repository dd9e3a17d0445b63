/*
 * Manages the app's home-screen shortcuts through two mechanisms chosen by Android version. Below
 * Android 8.0 (API 26), it sends legacy launcher install or uninstall broadcasts built around
 * intents from Navigation. From API 25, it publishes dynamic shortcuts through ShortcutManager, so
 * on API 25 both run. Whether the player and recorder shortcuts should exist is kept in shared
 * preferences, defaulting to enabled. refreshShortcuts turns those flags into broadcasts, and
 * initShortcutsOnce performs the full setup only the first time it is called.
 */
package com.calbenor.android.core.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.Arrays;

public class ShortcutHelper {
    /**
     * Launcher broadcast actions for the legacy shortcut mechanism; buildShortcutBroadcast picks
     * one by its enable flag.
     */
    public static final String installAction = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String uninstallAction = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    public static void initShortcutsOnce() {
        boolean initialized = SharedPrefsUtils.getBoolean2("shortcut_first_init", false);
        if (!initialized) {
            // The flag is saved before any shortcut work, so if installation throws, later calls
            // do not retry.
            SharedPrefsUtils.putBoolean("shortcut_first_init", true);

            // Install shortcuts
            Context context = AppHolder.getContext();
            // Worked case by API level: below 25 only the three broadcasts take effect; on 25 the
            // broadcasts and the dynamic shortcuts both run; from 26 the broadcast steps return at
            // once and only the dynamic shortcuts are set.
            installLauncherShortcut(context);
            refreshShortcuts(context);
            createDynamicShortcuts(context);
        }
    }

    /**
     * Defaults to true, so both shortcuts count as enabled until a setting turns them off.
     */
    public static boolean isPlayerShortcutEnabled() {
        return SharedPrefsUtils.getBoolean2("shortcut_player_enable", true);
    }

    public static boolean isRecorderShortcutEnabled() {
        return SharedPrefsUtils.getBoolean2("shortcut_recorder_enable", true);
    }

    /**
     * These setters only persist the choice; refreshShortcuts must be called afterwards before
     * launchers see any change.
     */
    public static void setPlayerShortcutEnabled(boolean isEnable) {
        SharedPrefsUtils.putBoolean("shortcut_player_enable", isEnable);
    }

    public static void setRecorderShortcutEnabled(boolean isEnable) {
        SharedPrefsUtils.putBoolean("shortcut_recorder_enable", isEnable);
    }

    /**
     * Returns at once on API 26 and later, where launchers no longer act on the legacy install
     * broadcast.
     */
    public static void refreshShortcuts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        installPlayerShortcut(context, isPlayerShortcutEnabled());
        installRecorderShortcut(context, isRecorderShortcutEnabled());
    }

    public static void installLauncherShortcut(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        String shortcutName = context.getString(R.string.app_name);
        Intent shortcutIntent = Navigation.createLauncherIntent(context);
        Intent installShortcutIntent = buildShortcutBroadcast(context, shortcutIntent, shortcutName,
                R.mipmap.ic_launcher, true);
        context.sendBroadcast(installShortcutIntent);
    }

    /**
     * With isEnable false, the same intent, name and icon go out under the uninstall action, so
     * they must match what was installed for the launcher to remove it.
     */
    public static void installPlayerShortcut(Context context, boolean isEnable) {
        String shortcutName = context.getString(R.string.video_player);
        Intent playerIntent = Navigation.createPlayerShortcutIntent(context);
        Intent installShortcutIntent = buildShortcutBroadcast(context, playerIntent, shortcutName,
                com.alibaba.vaka.video.R.drawable.ic_video_player, isEnable);
        context.sendBroadcast(installShortcutIntent);
    }

    public static void installRecorderShortcut(Context context, boolean isEnable) {
        String shortcutName = context.getString(R.string.video_recorder);
        Intent recorderIntent = Navigation.createRecorderShortcutIntent(context);
        Intent installShortcutIntent = buildShortcutBroadcast(context, recorderIntent, shortcutName,
                com.alibaba.vaka.video.R.drawable.ic_video_recorder, isEnable);
        context.sendBroadcast(installShortcutIntent);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void createDynamicShortcuts(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        String playerLabel = context.getString(R.string.video_player);
        ShortcutInfo playerShortcut = buildDynamicShortcut(context, "video_player",
                Navigation.createPlayerShortcutIntent(context),
                playerLabel,
                com.alibaba.vaka.video.R.drawable.ic_video_player);

        String recLabel = context.getString(R.string.video_recorder);
        ShortcutInfo recorderShortcut = buildDynamicShortcut(context, "video_recorder",
                Navigation.createRecorderShortcutIntent(context),
                recLabel,
                com.alibaba.vaka.video.R.drawable.ic_video_recorder);

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // setDynamicShortcuts replaces any previously published dynamic shortcuts rather than
        // adding to them.
        shortcutManager.setDynamicShortcuts(Arrays.asList(playerShortcut, recorderShortcut));
    }

    private static Intent buildShortcutBroadcast(Context context, Intent shortcutIntent,
                                                 String shortcutName, int iconId, boolean isEnable) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconId));
        intent.setAction(isEnable ? installAction : uninstallAction);
        // duplicate=false asks launchers that honour it not to add a second icon when one with the
        // same name already exists.
        intent.putExtra("duplicate", false);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo buildDynamicShortcut(Context context,
                                                     String id,
                                                     Intent intent,
                                                     String label,
                                                     int iconId) {
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(Icon.createWithResource(context, iconId))
                .setIntent(intent)
                .build();
    }
}
