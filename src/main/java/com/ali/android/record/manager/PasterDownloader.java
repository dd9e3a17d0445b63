/*
 * Downloads a paster zip from its URL and unzips it into a folder named after the paster's name
 * and version under the "overlay" download directory. On success it records that folder as the
 * paster's local path, saves the paster info and updates the list row. The constructor creates the
 * directories and fixes both paths before download runs. All row updates go through a main-thread
 * handler and a weak reference to the row holder. Success sets tag 2 and hides the loading bar and
 * download icon. Every failure path, including no network, quitting, a missing zip or an unzip
 * exception, goes through showIdleState, which sets tag 0 and shows the icon again.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ali.android.R;
import com.ali.android.record.bean.PasterInfo;
import com.ali.android.record.download.advance.AdvanceDownloadException;
import com.ali.android.record.download.advance.AdvanceDownloadTool;
import com.ali.android.record.ui.widget.PasterBoard;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.ToastUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class PasterDownloader {

    private Context context;
    private PasterInfo pasterInfo;
    private String extractDir;
    private String zipPath;
    /**
     * Held weakly so a pending download does not keep the row holder alive; updates are skipped
     * once it is collected.
     */
    private Reference<PasterBoard.PasterViewHolder> boardRef;
    /**
     * Row updates are posted to the main thread, whichever thread the download listener runs on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public PasterDownloader(Context context, PasterInfo pasterInfo, PasterBoard.PasterViewHolder pasterViewHolder) {
        this.context = context;
        this.pasterInfo = pasterInfo;
        this.boardRef = new WeakReference<>(pasterViewHolder);

        // prepare for directories
        File downloadDir = AppStorage.getInstance().getDownloadDir();

        File file = new File(downloadDir, "overlay");
        if (!file.exists()) {
            file.mkdirs();
        }

        // unzip to dir
        file = new File(file, pasterInfo.name + pasterInfo.v);
        extractDir = file.getAbsolutePath();
        if (!file.exists()) {
            file.mkdirs();
        }

        zipPath = extractDir + ".zip";
    }

    public void download() {
        // Without a network, nothing is downloaded and the row is reset at once.
        if (!isNetworkAvailable(context)) {
            ToastUtils.showShortToast(context, R.string.g_network_error);
            showIdleState();
            return;
        }

        AdvanceDownloadTool.getInstance().download(pasterInfo.url, zipPath, new AdvanceDownloadTool.AdvanceDownloadListener() {
            @Override
            public void getTotalLength(long totalBytes) {

            }

            @Override
            public void onProgress(long currentBytes, long totalBytes) {

            }

            @Override
            public void onQuit() {
                showIdleState();
            }

            @Override
            public void onFailed(AdvanceDownloadException e) {
                showIdleState();
            }

            @Override
            public void onSuccess() {
                File zipFile = new File(zipPath);

                // A success report with no zip on disk is treated as a failure.
                if (!zipFile.exists()) {
                    showIdleState();
                    return;
                }

                try {
                    FileUtil.unzip(zipPath, extractDir);
                    File unzipedDir = new File(extractDir);
                    // The constructor already created this folder, so the check passes whenever
                    // unzip returns without throwing.
                    if (unzipedDir.exists()) {
                        pasterInfo.localPath = extractDir;
                        // The info is saved under the file name taken from the download URL.
                        FileUtil.saveInfo(context, FileUtil.getFileNameFromUrl(pasterInfo.url), pasterInfo);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (boardRef != null) {
                                    PasterBoard.PasterViewHolder holder = boardRef.get();
                                    if (holder != null) {
                                        // Tag 2 marks the finished state, unlike the 0 set by
                                        // showIdleState.
                                        holder.nameText.setTag(2);
                                        holder.loadingBar.setVisibility(View.GONE);
                                        holder.downloadIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    showIdleState();
                    e.printStackTrace();
                }
            }
        });
    }

    private void showIdleState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (boardRef != null) {
                    PasterBoard.PasterViewHolder holder = boardRef.get();
                    if (holder != null) {
                        holder.nameText.setTag(0);
                        holder.loadingBar.setVisibility(View.GONE);
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Returns false for a null context, for no active network, and for any exception from the
     * system service lookup.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            try {
                ConnectivityManager conn = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = conn.getActiveNetworkInfo();
                return info != null && info.isAvailable();

            } catch (Exception e) {
                return false;
            }
        }
    }

}
