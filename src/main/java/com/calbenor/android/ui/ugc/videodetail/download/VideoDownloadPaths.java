/*
 * Maps a video to the local file its download is saved to, and answers whether that file exists or
 * needs another attempt. Each path is the share URL's last segment placed under the app's video
 * directory. The path is null when the URL is missing or is not a web URL.
 */
package com.calbenor.android.ui.ugc.videodetail.download;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.ali.android.record.manager.DownloadHelper;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;

import java.io.File;

public class VideoDownloadPaths {
    /**
     * A null video, an empty URL, or a URL that Patterns.WEB_URL rejects all give null.
     */
    private static String getShareUrl(MGVideoInfo videoInfo) {

        String shareUrl = videoInfo != null ? videoInfo.getSharePlayUrl() : null;
        if (!TextUtils.isEmpty(shareUrl) && Patterns.WEB_URL.matcher(shareUrl).matches()) {
            return shareUrl;
        }
        return null;
    }

    public static String getFilePath(MGVideoInfo videoInfo) {
        String shareUrl = getShareUrl(videoInfo);
        return buildFilePath(shareUrl);
    }

    private static String buildFilePath(String shareUrl) {
        String fileName = getFileNameFromUrl(shareUrl);
        if (fileName != null && (fileName.contains("/") || fileName.contains("\\")
                || fileName.equals(".") || fileName.equals(".."))) {
            fileName = null;
        }
        // A url ending in /v/abc.mp4 gives the video directory plus /abc.mp4. The result is null
        // when the url has no last segment or that segment is not a plain file name.
        return TextUtils.isEmpty(fileName) ? null :
                AppStorage.getInstance().getVakaDir().getAbsolutePath() + File.separator + fileName;
    }

    public static String getFileNameFromUrl(String shareUrl) {
        return TextUtils.isEmpty(shareUrl) ? null : Uri.parse(shareUrl).getLastPathSegment();
    }

    public static boolean isDownloaded(MGVideoInfo videoInfo) {
        return FileUtil.exists(getFilePath(videoInfo));
    }

    /**
     * True only when the file is absent and DownloadHelper reports the download of that path as
     * failed. A null video returns false before any lookup.
     */
    public static boolean needsDownload(MGVideoInfo videoInfo) {
        if (videoInfo == null) {
            return false;
        }
        String filePath = getFilePath(videoInfo);
        return !isDownloaded(videoInfo) && DownloadHelper.isDownloadFailed(filePath);
    }
}
