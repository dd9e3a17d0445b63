/*
 * Accepts preload tasks through one process-wide instance and hands their video URLs to a single
 * VideoPreloader. addTask returns false for a null task or an empty URL, and throws for any task
 * that still asks for source preloading. Otherwise it returns the preloader's result when video
 * preloading is requested, and true when it is not.
 */
package com.calbenor.android.player.preload;

import android.text.TextUtils;

import com.calbenor.base.util.log.DebugLog;

public class PreloadTaskManager
{
    private static final String TAG = "b";

    private VideoPreloader preloader;

    public static PreloadTaskManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class delays creating the instance, and with it the VideoPreloader, until
     * getInstance is first called.
     */
    private static class SingletonHolder
    {
        private static PreloadTaskManager INSTANCE = new PreloadTaskManager();
    }

    private PreloadTaskManager()
    {
        preloader = new VideoPreloader();
    }

    public boolean addTask(PreloadTask task)
    {
        if (task == null || TextUtils.isEmpty(task.getVideoUrl()))
        {
            return false;
        }

        DebugLog.debug(TAG, "add task:" + task);

        if (task.isNeedPreloadSource())
        {
            throw new IllegalArgumentException("task isNeedPreloadSource(true) not supported!");
        }

        if (task.isNeedPreloadVideo())
        {
            String playUrl = task.getVideoUrl();
            if (needsPreload(task))
            {
                return submitVideo(task, playUrl);
            }
        }
        return true;
    }

    private boolean submitVideo(PreloadTask task, String videoUri)
    {
        DebugLog.debug(TAG, "addVideoPreloadTask videoUri=" + videoUri);
        if (task != null && task.isNeedPreloadVideo())
        {
            if (preloader != null)
            {
                return preloader.preloadVideo(videoUri);
            }
        }
        return false;
    }

    private boolean needsPreload(PreloadTask task)
    {
        return task != null && task.isNeedPreloadVideo() && !TextUtils.isEmpty(task.getVideoUrl());
    }

    public static class PreloadTask
    {
        /**
         * Both flags default to true, so a task passed to addTask unchanged throws;
         * needPreloadSource must be set to false first.
         */
        public boolean needPreloadSource = true;
        public boolean needPreloadVideo = true;
        public String videoSource;
        public String videoUrl;

        public String getVideoUrl()
        {
            return videoUrl;
        }

        public boolean isNeedPreloadSource()
        {
            return needPreloadSource;
        }

        public boolean isNeedPreloadVideo()
        {
            return needPreloadVideo;
        }

        /**
         * Used for the debug log line in addTask.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append("mVideoUrl: ").append(videoUrl).append(", ");
            sb.append("mNeedPreloadSource: ").append(needPreloadSource).append(", ");
            sb.append("mNeedPreloadVideo: ").append(needPreloadVideo).append(", ");
            sb.append("mVideoSource: ").append(videoSource);

            sb.append(']');
            return sb.toString();
        }
    }
}
