/*
 * Supplies a feed adapter in which every row, whatever its view type, is a UgcVideoViewHolder
 * built from one list-item layout. Each holder shares the prefetcher and Glide RequestManager
 * passed to the constructor.
 */
package com.calbenor.android.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.util.ImagePrefetcher;

public class FollowFeedAdapter extends ModelAdapter {

    private ImagePrefetcher prefetcher;
    private com.bumptech.glide.RequestManager requestManager;

    public FollowFeedAdapter(Activity activity, ImagePrefetcher prefetcher, com.bumptech.glide.RequestManager requestManager) {
        super(activity);
        this.prefetcher = prefetcher;
        this.requestManager = requestManager;
    }

    /**
     * The viewType argument is not read, so every row gets the same layout and holder type.
     */
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = getInflater().inflate(R.layout.ugc_video_feed_list_item, parent, false);
        return new UgcVideoViewHolder(activity, itemView, prefetcher, requestManager);
    }

    /**
     * Creation is routed through createItemHolder so that this override and direct callers build
     * the same holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }
}
