/*
 * Wraps a PlayerView for the video detail screen, forwarding play, pause, preload, focus and
 * release calls to it, most behind null checks. An inner IVideoPlayerCallback receives player
 * events and relays them to an optional IVideoPlayerPresenterCallback. Along the way it records
 * whether the source is local and when loading began. When playback ends, those values decide
 * whether the reported average speed becomes a network speed sample. After release clears the
 * player and callback, the null-checked calls do nothing.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

import android.text.TextUtils;
import android.view.View;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.tools.NetworkSpeedSampler;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;

import java.util.Map;

public class VideoPlayerPresenter implements IPlayerListener {

    private final String logTag = "Video-Player-Presenter";

    /**
     * Null until the player reports a source; null counts as not local when deciding whether to
     * sample speed.
     */
    private Boolean localSource;
    /**
     * Set when loading starts, and cleared by onVideoPlayEnd only after it has judged a positive
     * speed; its age decides whether the sample ran long enough.
     */
    private Long loadStartTime;

    private MGVideoInfo videoInfo;

    private PlayerView player;

    private IVideoPlayerPresenterCallback presenterCallback;

    /**
     * Static, so one slot is shared by every presenter; onVideoPlayEnd removes any task in it from
     * the app handler and clears it, and run clears it too.
     */
    private static SpeedTestTask pendingSpeedTest;

    public VideoPlayerPresenter(MGVideoInfo videoInfo, PlayerView player) {
        this.videoInfo = videoInfo;
        this.player = player;
        // playerCallback is a field initializer, so it is already built when the constructor body
        // registers it with the player.
        this.player.setPlayerCallback(playerCallback);
    }

    public void play() {
        player.playOrResumeVideo();
    }

    /**
     * The URL is stored on videoInfo only when non-empty, but it is passed to the player even when
     * null or empty.
     */
    public void preload(String updatedUrl) {
        if (videoInfo != null && !TextUtils.isEmpty(updatedUrl)) {
            videoInfo.setPreLoadUrl(updatedUrl);
        }
        if(player!=null){
            player.updatePreloadUrl(updatedUrl);
        }
    }

    public void playBehindCover() {
        playSafely();
        // On legacy Android playSafely only posts the play, so this cover call runs before
        // playback starts there.
        player.showCoverView();
    }

    public void playAndMarkShown() {
        playSafely();
        player.markShown();
    }

    /**
     * 暂停播放，再播时从头开始
     */
    public void pauseForRestart() {
        // Differs from pause only in the flag passed to hidePlayer.
        hidePlayer(true);
    }

    public void onStart() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        hidePlayer(false);
    }

    public void onDetach() {

    }

    /**
     * 释放播放器持有资源
     */
    public void release() {
        // After this, play, playBehindCover and playAndMarkShown must not be called, since they
        // use player without a null check.
        player.release();
        player = null;
        presenterCallback = null;
    }

    /**
     * Records a measured speed in kBps for a URL as a network sample, then empties the static
     * pending slot.
     */
    private class SpeedTestTask implements Runnable {
        private String videoId;
        private String url;
        private int speed;

        @Override
        public void run() {
            pendingSpeedTest = null;
            DebugLog.debug("Video-Player", "手动计算网速 : " + speed + "kBps, videoId:" + videoId);
            NetworkSpeedSampler.getInstance().addSample(url, speed);
        }
    }

    public void playSafely() {
        if (player != null) {
            // On legacy Android the play is posted to the app handler instead of running inline.
            // playIfNotReleased checks for null again because release may run before the post
            // does.
            if(player.isLegacyAndroid()){
                AppHolder.post(() -> playIfNotReleased());
            }else {
                player.playOrResumeVideo();
            }
        }
    }

    private void playIfNotReleased() {
        if (player != null) {
            player.playOrResumeVideo();
        }
    }

    public void hidePlayer(boolean paused) {
        if (player != null) {
            player.hidePlayer(paused);
        }
    }

    public void setPresenterCallback(IVideoPlayerPresenterCallback presenterCallback) {
        this.presenterCallback = presenterCallback;
    }

    public void setVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (player != null) {
            player.setVideoInfo(videoInfo);
        }
    }

    public void handleWindowFocus(boolean visible, boolean hasWindowFocus) {
        DebugLog.debug(logTag, "onWindowFocusChanged hasFocus=" + hasWindowFocus);
        if (!hasWindowFocus) {
            if (player != null) {
            }
        } else {
            // Regained focus reaches the player only when the caller reports the video as visible.
            if (player != null && visible) {
                player.onWindowFocusRegained();
            }
        }
    }

    public View getVideoView() {
        if (player != null) {
            return player.getRootView();
        }
        return null;
    }

    @Override
    public int getVideoViewHeight() {
        if (player == null) {
            // -1 marks a released presenter, distinct from a real view height of zero.
            return -1;
        }
        return player.getRootView().getHeight();
    }

    /**
     * Compares elapsed milliseconds with the sampler's minimum duration in seconds. With a 10 s
     * minimum, a load begun 8000 ms ago gives false and one begun 12000 ms ago gives true.
     */
    private boolean hasReachedMinSampleTime(long loadStartTime) {
        return (System.currentTimeMillis() - loadStartTime) >= NetworkSpeedSampler.getInstance().getMinVideoDuration() * 1000;
    }

    // region [ 视频播放回调 ]

    private IVideoPlayerCallback playerCallback = new IVideoPlayerCallback() {
        @Override
        public void onVideoSourceSelected(MGVideoInfo videoInfo, boolean isLocal) {
            localSource = isLocal;
        }

        @Override
        public void onVideoContainerDoubleTap(float eventX, float eventY) {
            if (presenterCallback != null) {
                presenterCallback.onVideoContainerDoubleTap(eventX, eventY);
            }
        }

        @Override
        public void onVideoLoadingStart(MGVideoInfo videoInfo) {
            loadStartTime = System.currentTimeMillis();
            if (presenterCallback != null) {
                presenterCallback.onVideoLoadingStart(videoInfo);
            }
        }

        @Override
        public void onVideoLoadingProgressUpdate(MGVideoInfo videoInfo, int progress) {

        }

        @Override
        public void onVideoLoadingFinish(MGVideoInfo videoInfo) {
            if (presenterCallback != null) {
                presenterCallback.onVideoLoadingFinish();
            }
        }

        @Override
        public void onVideoRenderingStart(MGVideoInfo videoInfo) {
            if (presenterCallback != null) {
                presenterCallback.onVideoRenderingStart();
            }
        }

        @Override
        public void onVideoPlayProgressUpdate(MGVideoInfo videoInfo, long playTime) {
            if (presenterCallback != null) {
                presenterCallback.onVideoPlayProgressUpdate(videoInfo, playTime);
            }
        }

        @Override
        public void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> playInfo) {
            // The presenter callback hears of the end before any check, so it receives even a null
            // playInfo; sampling then stops for null info or a local source.
            if (presenterCallback != null) {
                presenterCallback.onVideoPlayEnd(videoInfo, playInfo);
            }
            if (playInfo == null) {
                return;
            }
            if (localSource != null && localSource) {
                DebugLog.debug("Video-Player", "播放的是本地视频,不参与网速采样");
                return;
            }
            // A missing or non-numeric a_ave_net entry makes parseInt throw; the speed stays 0, so
            // no sample is added and loadStartTime is kept.
            int apolloSpeed = 0;
            try {
                String averageNetSpeed = playInfo.get("a_ave_net");
                apolloSpeed = Integer.parseInt(averageNetSpeed);
            } catch (Throwable ignored) {
            }
            if (apolloSpeed > 0) {
                DebugLog.debug("Video-Player", "Apollo回调下载速度:" + apolloSpeed + "kBps");
            }
            if (pendingSpeedTest != null) {
                DebugLog.debug("Video-Player", "移除手动测速更新任务");
                AppHolder.getHandler().removeCallbacks(pendingSpeedTest);
                pendingSpeedTest = null;
            }
            // With a_ave_net of 850, a load begun 12 s ago and a 10 s minimum, a sample of 850 is
            // added under the play URL of the callback's videoInfo argument. loadStartTime is then
            // cleared whether or not the minimum was met.
            if (loadStartTime != null && apolloSpeed > 0) {
                if (hasReachedMinSampleTime(loadStartTime)) {
                    NetworkSpeedSampler.getInstance().addSample(videoInfo.getPlayUrl(), apolloSpeed);
                } else {
                    DebugLog.debug("Video-Player", "未达最小采样时长" + NetworkSpeedSampler.getInstance().getMinVideoDuration() + "s");
                }
                loadStartTime = null;
            }
        }

        @Override
        public void onVideoSeekComplete() {
            if (presenterCallback != null) {
                // The player passes no video here, so the presenter's own videoInfo field, as last
                // set, is handed on.
                presenterCallback.onVideoSeekComplete(videoInfo);
            }
        }

        @Override
        public void onVideoError(MGVideoInfo videoInfo, int what, int extra) {
            if (presenterCallback != null) {
                presenterCallback.onVideoError(videoInfo, what, extra);
            }
        }
    };
}
