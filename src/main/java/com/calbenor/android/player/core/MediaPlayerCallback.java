/*
 * An abstract class with no abstract methods: each event hook is empty and each query returns a
 * neutral value (false, 0, -1 or null), so subclasses override only what they use.
 */
package com.calbenor.android.player.core;

import android.view.View;

import com.calbenor.android.entity.player.VideoInfo;
import com.calbenor.android.player.adapter.IMediaPlayer;

import java.util.ArrayList;
import java.util.Map;

/**
 * What MediaPlayerCore tells the view that shows the player, and asks it. Every method does
 * nothing or gives the core's own default, so a view overrides only what it needs.
 */
public abstract class MediaPlayerCallback {

    public void onVideoPlay() {
    }

    public void onVideoPause() {
    }

    public void onVideoStopped() {
    }

    public void onBufferingStart() {
    }

    public void onBufferingEnd() {
    }

    public void onInfoT3() {
    }

    public void onRenderingStart() {
    }

    public void onBufferingUpdate(int percent) {
    }

    public void onPrepared(IMediaPlayer mp) {
    }

    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return false;
    }

    public void onCompletion(IMediaPlayer mp) {
    }

    public void onSurfaceChanged() {
    }

    public void onPlayEnd(Map<String, String> extraInfo) {
    }

    public void onSeekTo(int msec, boolean isPlaying, boolean isSeekCall) {
    }

    public void onSeekComplete(IMediaPlayer mp) {
    }

    public int getIntValue(int type, String key) {
        return 0;
    }

    public float getFloatValue(int type, String key) {
        return 0;
    }

    /**
     * The player asks for string values to switch CDN: type is the CDN id and key the current url.
     */
    public String getStringValue(int type, String key) {
        // Every string query goes to getCdnUrl, whatever its type. Subclasses supply CDN urls by
        // overriding getCdnUrl; a subclass that overrides getStringValue itself bypasses it.
        return getCdnUrl(type, key);
    }

    /**
     * The url to play instead of oldUrl on CDN cdnId, or null to keep it.
     */
    public String getCdnUrl(int cdnId, String oldUrl) {
        // Null by default, so no CDN switch happens.
        return null;
    }

    public boolean shouldIntercept() {
        return false;
    }

    public void onClickListener(View v) {
    }

    /**
     * -1 is the default for both the type and the id when a view does not override them.
     */
    public int getVideoType() {
        return -1;
    }

    public int getVideoId() {
        return -1;
    }

    public void switchVideo(int lastId, VideoInfo info) {
    }

    public void switchVideo(VideoInfo info) {
    }

    public void onException(int what, int extra) {
    }

    public boolean showTitle() {
        return false;
    }

    /**
     * Returns null, not an empty list, so callers must check for null.
     */
    public ArrayList<VideoInfo> getVideoList() {
        return null;
    }

    public String getFileTitle() {
        return null;
    }

    public int getQuality() {
        return 0;
    }
}
