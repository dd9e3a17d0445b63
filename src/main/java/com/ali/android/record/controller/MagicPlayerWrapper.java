/*
 * Forwards source, filter, volume, looping, background-music, display and lifecycle calls to the
 * one player view given at construction, so that callers never have to handle player failures
 * themselves.
 */
package com.ali.android.record.controller;

import android.app.Activity;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.play.MagicPlayerView;

/**
 * Wraps {@link MagicPlayerView}; every call swallows any exception the player throws.
 */
public class MagicPlayerWrapper {
    private Activity activity;
    private MagicPlayerView player;

    public MagicPlayerWrapper(Activity activity, MagicPlayerView playerView) {
        this.activity = activity;
        this.player = playerView;
    }

    /**
     * The path is passed on unchanged; if the player rejects it, the caller gets no signal and the
     * player keeps whatever source it had before.
     */
    public void setDataSource(String path) {
        try {
            player.setDataSource(path);
        } catch (Exception e) {
        }
    }

    public void setFilterType(FilterType filterType) {
        try {
            player.setFilterType(filterType);
        } catch (Exception e) {
        }
    }

    public void setVolume(float rate) {
        try {
            player.setVolume(rate);
        } catch (Exception e) {
        }
    }

    public void setMusicVolume(float rate) {
        try {
            player.setMusicVolume(rate);
        } catch (Exception e) {
        }
    }

    public void setLooping(boolean loop) {
        try {
            player.setLooping(loop);
        } catch (Exception e) {
        }
    }

    /**
     * The start and end values are passed through unchanged, as milliseconds, to position the
     * music against the video.
     */
    public void setBgMusic(String sndPath, long videoStartMs, long videoEndMs) {
        try {
            player.setBgMusic(sndPath, videoStartMs, videoEndMs);
        } catch (Exception e) {
        }
    }

    public void setDisplayType(int type) {
        try {
            player.setDisplayType(type);
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    /**
     * A failed release is dropped silently, so callers should not rely on the player being freed
     * afterwards.
     */
    public void release() {
        try {
            player.release();
        } catch (Exception e) {
        }
    }
}
