/*
 * Chooses a cover image address for a feed model, taking the first non-empty of two candidates
 * from its ImageCoverDetail with the remote url as the second choice. Both methods return null
 * when the video detail, the cover detail or every candidate is missing.
 */
package com.calbenor.android.ui.ugc.feed;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;

/**
 * 封面工具
 */
public class CoverImageUtils {
    /**
     * 优先封面优先加载本地封面，其次再加载远程封面
     */
    public static String getLocalOrRemoteCover(Model model) {
        // The model itself must be non-null; only its nested details may be absent.
        String cover = null;
        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail != null) {
            ImageCoverDetail imageCoverDetail = videoDetail.getImageCover();
            if (imageCoverDetail != null) {
                if (!TextUtils.isEmpty(imageCoverDetail.localUrl)) {
                    cover = imageCoverDetail.localUrl;
                } else if (!TextUtils.isEmpty(imageCoverDetail.url)) {
                    cover = imageCoverDetail.url;
                }
            }
        }
        return cover;
    }

    /**
     * Same lookup as getLocalOrRemoteCover, but the first-frame address takes the first slot and
     * localUrl is never consulted.
     */
    public static String getFirstFrameOrRemoteCover(Model model) {
        String cover = null;
        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail != null) {
            ImageCoverDetail imageCoverDetail = videoDetail.getImageCover();
            if (imageCoverDetail != null) {
                if (!TextUtils.isEmpty(imageCoverDetail.firstFrameUrl)) {
                    cover = imageCoverDetail.firstFrameUrl;
                } else if (!TextUtils.isEmpty(imageCoverDetail.url)) {
                    cover = imageCoverDetail.url;
                }
            }
        }
        return cover;
    }
}
