/*
 * Shows video frame thumbnails in a RecyclerView, each loaded by Glide from the bytes of a
 * VideoCropInfo. Every image is given the fixed width and height passed to the constructor when
 * its holder is created. Frames are added one at a time through addItem, and no method here
 * removes them.
 */
package com.ali.android.record.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ali.android.R;
import com.ali.android.record.bean.VideoCropInfo;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class VideoCoverAdapter extends RecyclerView.Adapter {
    /**
     * Created empty; it grows only through addItem.
     */
    private List<VideoCropInfo> cropInfos = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Pixel sizes that CoverItemHolder writes into every thumbnail's layout params.
     */
    private int itemWidth;
    private int itemHeight;

    public VideoCoverAdapter(Context context, int itemWidth, int itemHeight) {
        this.inflater = LayoutInflater.from(context);

        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;

        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the item layout params from
        // the parent without adding it yet.
        return new CoverItemHolder(inflater.inflate(R.layout.lf_ugc_publish_video_cover_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CoverItemHolder itemHolder = (CoverItemHolder) holder;
        VideoCropInfo cropInfo = cropInfos.get(position);
        // A null entry or one without bytes skips loading, so the image keeps whatever it showed
        // before.
        if (cropInfo != null && cropInfo.bytes != null) {
            Glide.with(context).asBitmap().load(cropInfo.bytes).into(itemHolder.image);
        }
    }

    @Override
    public int getItemCount() {
        return cropInfos.size();
    }

    public void addItem(VideoCropInfo cropInfo) {
        cropInfos.add(cropInfo);
        notifyItemInserted(cropInfos.size());
    }

    private final class CoverItemHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        CoverItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.coverImage);
            // The cast requires the image's parent in the item layout to be a LinearLayout; any
            // other parent type throws ClassCastException here.
            LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            frameLayoutParams.width = itemWidth;
            frameLayoutParams.height = itemHeight;
            image.setLayoutParams(frameLayoutParams);
        }
    }
}
