// Small working replacement for EasyPermissions 2.x (pub.devrel.easypermissions): the dialog that
// sends the user to this app's system settings to grant a permission refused for good. The host's
// onActivityResult gets the request code back, from the settings screen or at once when the user
// declines.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.Method;

public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Object host;
    private final String rationale;
    private final int title;
    private final int positiveButton;
    private final int negativeButton;
    private final int themeResId;
    private final int requestCode;
    private final boolean openInNewTask;

    private AppSettingsDialog(Builder builder) {
        host = builder.host;
        rationale = builder.rationale;
        title = builder.title;
        positiveButton = builder.positiveButton;
        negativeButton = builder.negativeButton;
        themeResId = builder.themeResId;
        requestCode = builder.requestCode;
        openInNewTask = builder.openInNewTask;
    }

    /**
     * The library starts its own holder activity, which shows the dialog and opens the settings;
     * this stub shows an AlertDialog straight on the host's context instead.
     */
    public void show() {
        Context context = EasyPermissions.getContext(host);
        AlertDialog.Builder builder = themeResId != 0
                ? new AlertDialog.Builder(context, themeResId) : new AlertDialog.Builder(context);
        // When no title is set, this stub shows none, and a null rationale leaves the message
        // empty; the library puts in its own default title and message.
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setCancelable(false)
                .setMessage(rationale)
                .setPositiveButton(positiveButton, (dialog, which) -> openSettings(context))
                .setNegativeButton(negativeButton, (dialog, which) -> deliverCanceled())
                .show();
    }

    private void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (openInNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (host instanceof Fragment) {
            ((Fragment) host).startActivityForResult(intent, requestCode);
        } else {
            ((Activity) host).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Declining gives the host the same onActivityResult a return from settings would, so it
     * checks the permissions again and ends its request.
     */
    private void deliverCanceled() {
        if (host instanceof Fragment) {
            ((Fragment) host).onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        try {
            // Activity.onActivityResult is protected; the call reaches the host's override.
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(host, requestCode, Activity.RESULT_CANCELED, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Builder {
        private final Object host;
        private String rationale;
        private int title;
        private int positiveButton = android.R.string.ok;
        private int negativeButton = android.R.string.cancel;
        private int themeResId;
        private int requestCode = DEFAULT_SETTINGS_REQ_CODE;
        private boolean openInNewTask;

        public Builder(Activity activity) {
            host = activity;
        }

        public Builder(Fragment fragment) {
            host = fragment;
        }

        public Builder setThemeResId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(int textId) {
            positiveButton = textId;
            return this;
        }

        public Builder setNegativeButton(int textId) {
            negativeButton = textId;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setOpenInNewTask(boolean openInNewTask) {
            this.openInNewTask = openInNewTask;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
