/*
 * Pools VideoDetailInteractionView instances per Context in a static ConcurrentHashMap. preload
 * inflates layouts off the main thread and recycles each wrapped view into the pool. obtain takes
 * the oldest pooled view or builds a new one. recycle detaches a view from its parent and appends
 * it, skipping duplicates. clear pauses every pooled view of a context and drops that context's
 * entry; until then, the map keeps the context and its views.
 */
package com.calbenor.android.ui.ugc.videodetail.helper;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.ugc.videodetail.Interaction.VideoDetailInteractionView;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InteractionViewCache {
    private static final String TAG = "Video-Interact-Cache";
    /**
     * Inner lists are plain ArrayLists; only the map itself is concurrent.
     */
    private static final Map<Context, List<VideoDetailInteractionView>> viewsByContext = new ConcurrentHashMap<>();

    public static void preload(Activity activity, int count) {
        // AsyncLayoutInflater inflates on a background thread and delivers each result on the main
        // thread, so the pool fills some time after this returns.
        AsyncLayoutInflater layoutInflater = new AsyncLayoutInflater(activity);
        for (int i = 0; i < count; i++) {
            layoutInflater.inflate(R.layout.video_detail_interaction_view, null, (view, resid, parent) -> addInflatedView(activity, view, resid, parent));
        }
    }

    private static void addInflatedView(Activity activity, View view, int resid, ViewGroup parent) {
        // Wraps the inflated view and files it under the context of its root view.
        VideoDetailInteractionView interactionView = new VideoDetailInteractionView(activity, view);
        InteractionViewCache.recycle(interactionView);
    }

    public static VideoDetailInteractionView obtain(Activity activity) {
        VideoDetailInteractionView theView = null;
        // Keyed by the activity here, but recycle keys by the root view's context; these meet only
        // when the view was created with this activity.
        List<VideoDetailInteractionView> views = viewsByContext.get(activity);
        if (CollectionUtils.isEmpty(views)) {
            DebugLog.debug(TAG, "create new view");
            theView = new VideoDetailInteractionView(activity);
        } else {
            // Removes the oldest entry, so pooled views are handed out in the order they were
            // recycled.
            theView = views.remove(0);
            DebugLog.debug(TAG, "obtain cache view:" + theView);
        }
        return theView;
    }

    public static void recycle(VideoDetailInteractionView cacheView) {
        if (cacheView == null) return;
        Context context = cacheView.getRootView().getContext();
        List<VideoDetailInteractionView> views = viewsByContext.get(context);
        if (views == null) {
            views = new ArrayList<>();
            viewsByContext.put(context, views);
        } else if (views.contains(cacheView)) {
            return;
        }
        // Detached first so that a later obtain can add the view to a new parent.
        detachFromParent(cacheView);
        views.add(cacheView);
        DebugLog.debug(TAG, "recycle view:" + cacheView + ",size:" + views.size());
    }

    /**
     * 剥离出父视图
     */
    private static void detachFromParent(VideoDetailInteractionView cacheView) {
        if (cacheView == null) {
            return;
        }
        View interactionView = cacheView.getRootView();
        if (interactionView == null) return;
        ViewGroup parent = (ViewGroup) interactionView.getParent();
        if (parent != null) {
            parent.removeView(interactionView);
        }
    }

    public static void clear(Context activity) {
        List<VideoDetailInteractionView> views = viewsByContext.get(activity);
        // A null or empty list returns early, so an empty list stays in the map.
        if (CollectionUtils.isEmpty(views)) return;
        for (VideoDetailInteractionView view : views) {
            // Each pooled view is paused before the whole list is dropped.
            view.onPause();
        }
        DebugLog.debug(TAG, "clear views, count:" + views.size());
        viewsByContext.remove(activity);
    }

    public static int size(Context context) {
        List<VideoDetailInteractionView> views = viewsByContext.get(context);
        return views == null ? 0 : views.size();
    }

}
