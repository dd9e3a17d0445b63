/*
 * Events each video page reports to its list fragment, which uses them for paging, perf logging,
 * placeholder filling and cover preloading.
 */
package com.calbenor.android.detail;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.play.MGVideoInfo;

public interface IVideoDetailCallback {

    // 当视频删除之后的回调
    void onVideoDelete(String videoId);

    // 返回当前的Model 变更给上层
    void onModelUpdate(Model model);

    void onPlaceholderModelUpdate(int modelPosition, Model model);

    void onVideoLoadingStart(MGVideoInfo videoInfo);

    void onVideoLoadingFinished(Model model);

    void onVideoRenderingStart();

    void onVideoError(MGVideoInfo videoInfo, int what, int extra);
}
