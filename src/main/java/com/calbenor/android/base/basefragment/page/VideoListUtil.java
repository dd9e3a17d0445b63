/*
 * Returns the index of the first model whose video detail id equals videoId, or -1 when FP.isEmpty
 * reports the list or id empty or nothing matches.
 */
package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.base.util.FP;

import java.util.List;

public class VideoListUtil {

    public static int indexOfVideo(List<Model> list, String videoId) {
        int ret = -1;
        if (!FP.isEmpty(list) && !FP.isEmpty(videoId)) {
            for (int i = 0, len = list.size(); i < len; i++) {
                VideoDetail detail = list.get(i).getVideoDetail();
                // Models without a video detail are skipped.
                if (detail != null && videoId.equals(detail.id)) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }
}
