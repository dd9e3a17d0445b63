/*
 * A lazily created singleton shows a non-cancelable update dialog after a delay, and its only
 * button opens a store page. checkUpdate first reads the last prompt time from RunTime and stops
 * when that prompt was less than an hour ago. The delayed runnable checks the activity again,
 * saves the new time and then shows the dialog.
 */
package com.calbenor.android.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.StoreUtils;

public class UpdateChecker {

    private static final String TAG = "a";

    private static UpdateChecker instance;

    private UpdateChecker() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static UpdateChecker getInstance() {
        if (instance == null) {
            synchronized (UpdateChecker.class) {
                if (instance == null) {
                    instance = new UpdateChecker();
                }
            }
        }

        return instance;
    }

    public void checkUpdate(final Context context, long delayMillis) {
        if (!shouldCheckUpdate()) {
            return;
        }

        // The context is checked again when the delay ends, because the activity may be gone by
        // then.
        AppHolder.postDelayed(() -> showDialogIfValid(context), delayMillis);
    }

    private void showDialogIfValid(Context context) {
        if (ActivityUtils.isValidActivity(context)) {
            showUpdateDialog(context);
        }
    }

    // Prompt at most once per hour
    private boolean shouldCheckUpdate() {
        long ts = RunTime.getLong("check_update_time");
        // A stored value of 1000 or less counts as never prompted. If the prompt was shown at time
        // T, a call at T+30 min returns false and a call at T+60 min returns true.
        return ts <= 1000L || System.currentTimeMillis() - ts >= 3600000L;
    }

    private void showUpdateDialog(final Context context) {
        if (!ActivityUtils.isValidActivity(context)) {
            return;
        }
        // The time is saved only when the dialog really shows, so a delayed call whose activity
        // has died does not use up the hour.
        RunTime.setLong("check_update_time", System.currentTimeMillis());

        // Not cancelable, so it can only be closed through its single button.
        new AlertDialog.Builder(context)
                .setTitle(R.string.update_new_version_title)
                .setMessage(R.string.update_new_version_desc)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(R.string.record_quit_confirm, (dialog, which) -> onUpdateConfirmed(dialog, which))
                .show();
    }

    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        openMarket();
    }

    private void openMarket() {
        StoreUtils.openStoreUrl(AppHolder.getContext(),
                "market://details?id=com.uc.vmate&referrer=utm_content=click_id%3A{click_id}%3Bby%3Avmate_ucunion&utm_source=partner@example");
    }
}
