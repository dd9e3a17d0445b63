/*
 * Reacts to the system download-complete broadcast by opening the package installer for the app's
 * update APK. It goes on only when DownloadManager reports the download as successful and its
 * local file is the expected APK in AppStorage's apk directory. It then builds the install Uri in
 * a way that depends on the Android version. getDownloadedFile turns the download id into a File
 * by querying DownloadManager and parsing the row's local URI.
 */
package com.calbenor.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calbenor.base.common.AppStorage;
import com.calbenor.base.uri.UriUtils;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards against a null context or intent before anything is read from them.
        if (context == null || intent == null) {
            return;
        }
        handleDownloadComplete(context, intent);
    }

    private void handleDownloadComplete(Context context, Intent intent) {
        Intent installApkIntent = new Intent();
        installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installApkIntent.setAction(Intent.ACTION_VIEW);
        // A broadcast without an id gives -1, for which getDownloadedFile returns null, so the
        // equals check below ends it.
        long downloadReqId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId != downloadReqId) {
            return;
        }
        // Downloads whose local file is not this exact path are ignored; File.equals compares
        // paths, and it returns false against null.
        File apkFile = new File(AppStorage.getInstance().getApkDir(), "Vaka.apk");
        if (!apkFile.equals(getDownloadedFile(context, downloadId))) {
            return;
        }
        Uri apkUri = null;
        // Below M the download manager's own Uri is used, from M up to N a file Uri from the
        // resolved path, and from N on the Uri from UriUtils with read and write grants so the
        // installer can open it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            apkUri = downloadManager.getUriForDownloadedFile(downloadId);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File file = getDownloadedFile(context, downloadId);
            apkUri = file == null ? null : Uri.fromFile(file);
        } else {
            apkUri = UriUtils.getFileUri(apkFile);
            installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (null == apkUri) {
            return;
        }
        installApkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The receiver's context is not an activity, which is why FLAG_ACTIVITY_NEW_TASK was added
        // above.
        context.startActivity(installApkIntent);
    }

    /**
     * Returns null for id -1, for no successful row with that id, or for an empty local URI or
     * path. The cursor is closed in the finally block on every path.
     */
    @SuppressWarnings("ConstantConditions")
    private File getDownloadedFile(final Context context, final long downloadId) {
        File downloadFile = null;
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Look up the successfully completed download by its id in the system download manager
        if (downloadId != -1L) {
            final DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(downloadId)
                    .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cursor = null;

            try {
                cursor = manager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    final String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(filename)) {
                        final Uri downloadUri = Uri.parse(filename);
                        if (downloadUri != null && !TextUtils.isEmpty(downloadUri.getPath())) {
                            downloadFile = new File(downloadUri.getPath());
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return downloadFile;
    }
}
