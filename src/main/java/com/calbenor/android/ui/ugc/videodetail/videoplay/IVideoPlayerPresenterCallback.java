/*
 * Receives the subset of player events a presenter relays to its owner. Unlike
 * IVideoPlayerCallback, source choice and loading progress are absent, loading finish and
 * rendering start carry no video, and seek completion carries one.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

import com.calbenor.android.base.play.MGVideoInfo;

import java.util.Map;

public interface IVideoPlayerPresenterCallback {

    void onVideoContainerDoubleTap(float eventX, float eventY);

    void onVideoLoadingStart(MGVideoInfo videoInfo);

    void onVideoLoadingFinish();

    void onVideoRenderingStart();

    void onVideoPlayProgressUpdate(MGVideoInfo videoInfo, long playTime);

    void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> obj);

    void onVideoSeekComplete(MGVideoInfo videoInfo);

    void onVideoError(MGVideoInfo videoInfo, int what, int extra);
}
