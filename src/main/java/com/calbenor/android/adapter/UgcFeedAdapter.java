/*
 * Supplies a feed adapter that chooses a row holder from each item's template type.
 * getItemViewType reads the model from the controller and maps it to a view type. createItemHolder
 * then turns that view type into either a video holder or an operation holder, both built from the
 * same list-item layout.
 */
package com.calbenor.android.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.util.ImagePrefetcher;

public class UgcFeedAdapter extends ModelAdapter {

    /**
     * The tag value is used as it stands.
     */
    public static final String TAG = "f";

    private ImagePrefetcher prefetcher;
    private com.bumptech.glide.RequestManager requestManager;

    public UgcFeedAdapter(Activity activity, ImagePrefetcher prefetcher, com.bumptech.glide.RequestManager requestManager) {
        super(activity);
        this.prefetcher = prefetcher;
        this.requestManager = requestManager;
    }

    /**
     * View type 0 builds a UgcVideoViewHolder with the shared prefetcher and RequestManager. View
     * type 1 builds an OperationViewHolder on the same layout. Any other value returns null;
     * getItemViewType below only ever produces 0 or 1.
     */
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        ItemHolder holder = null;
        if (viewType == 0) {
            View itemView = getInflater().inflate(R.layout.ugc_video_feed_list_item, parent, false);
            holder = new UgcVideoViewHolder(activity, itemView, prefetcher, requestManager);
        } else if (viewType == 1) {
            View itemView = getInflater().inflate(R.layout.ugc_video_feed_list_item, parent, false);
            holder = new OperationViewHolder(activity, itemView);
        }
        return holder;
    }

    /**
     * Maps template type to view type. "UGC_FEED" gives 0 and "OPERATION_FEED" gives 1. Any other
     * template type, including a null one, also gives 0 and is shown as a video card.
     */
    @Override
    public int getItemViewType(int position) {
        Model model = controller.getItem(position);
        String templateType = model.getTemplateType();
        if ("UGC_FEED".equals(templateType)) {
            return 0;
        } else if ("OPERATION_FEED".equals(templateType)) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

}
