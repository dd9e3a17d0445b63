/*
 * Keeps a first-in-first-out list of URLs handed to the MediaPreload engine, holding at most four
 * at a time. preloadVideo skips empty or already-listed URLs and returns false when the player
 * whitelist does not allow it. Otherwise it evicts the oldest entries, removing each from the
 * engine, before adding the new URL to both the engine and the list. The constructor registers a
 * statistics listener that tags each upload with the network type and applies a runtime option
 * string when one is configured.
 */
package com.calbenor.android.player.preload;

import android.text.TextUtils;

import com.UCMobile.Apollo.MediaPreload;
import com.calbenor.android.player.core.PlayerWhitelist;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.LinkedList;

public class VideoPreloader
{

    private static final String TAG = "a";

    /**
     * URLs in the order they were added; the head is the oldest and is evicted first.
     */
    private LinkedList<String> preloadedList = new LinkedList<String>();

    private PreloadTrimmer trimmer = new FifoTrimmer();

    public VideoPreloader()
    {
        MediaPreload.SetStatisticUploadListener(new MediaPreload.IStatisticUploadListener()
        {
            @Override
            public boolean onUpload(HashMap<String, String> stats)
            {
                DebugLog.debug(TAG, "preload video:" + stats.toString());
                // The map is logged before net_type is added, so the log line lacks it.
                stats.put("net_type", NetworkUtil.getNetworkType());
                return false;
            }

        });

        // Apollo preload options from the runtime config, if any
        String apollo = RunTime.getValue("apollo_preload");
        if (!TextUtils.isEmpty(apollo))
        {
            MediaPreload.SetOption("apollo_str", apollo);
        }
    }

    public boolean preloadVideo(String path)
    {
        // A null, empty or already-listed URL returns false without touching the engine.
        if (isValidUrl(path) && !preloadedList.contains(path))
        {
            if (!canPreload())
            {
                return false;
            }

            int maxPreloadCount = getMaxPreloadCount();
            // Makes room for the new path by removing the oldest entries, so at most max stay
            // listed. For example, 4 listed with a max of 4 drops 1.
            if (preloadedList.size() >= maxPreloadCount)
            {
                trimmer.trim(preloadedList, preloadedList.size() - maxPreloadCount + 1);
            }

            DebugLog.debug(TAG, "preload video:" + path);
            // The same path is passed as both of the first two arguments, and removePreload later
            // removes by that path alone.
            MediaPreload.Add(path, path, null, new MediaPreload.IPreloadListener()
            {

                @Override
                public void onInfo(String url, int what, int extra)
                {
                }

            });

            // Listed only after the engine add, so the list mirrors what was submitted.
            preloadedList.add(path);
            return true;
        }
        return false;
    }

    private static void removePreload(String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            MediaPreload.Remove(path);
        }
    }


    private boolean isValidUrl(String path)
    {
        return !TextUtils.isEmpty(path);
    }

    private boolean canPreload()
    {
        return PlayerWhitelist.getInstance().isApolloAllowed();
    }

    private int getMaxPreloadCount()
    {
        return 4;
    }

    private static abstract class PreloadTrimmer
    {
        abstract void trim(LinkedList<String> preloadList, int count);
    }

    private static class FifoTrimmer extends PreloadTrimmer
    {
        @Override
        void trim(LinkedList<String> preloadList, int count)
        {
            if (preloadList == null)
            {
                return;
            }
            // Clamps the count to the list size so removeFirst never runs on an empty list; a
            // count of 0 or less removes nothing.
            count = (count > preloadList.size()) ? preloadList.size() : count;
            for (int i = 0; i < count; i++)
            {
                removePreload(preloadList.removeFirst());
            }
        }
    }
}
