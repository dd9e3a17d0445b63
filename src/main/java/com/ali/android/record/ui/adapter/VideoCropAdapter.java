/*
 * Shows a strip of video frames in a RecyclerView, each loaded by Glide from the bytes of a
 * VideoCropInfo. The width passed to the constructor is forced onto every frame image, while the
 * height comes from the item layout. Frames are appended with addItem, and clear empties the
 * strip, for example before a new set of frames is loaded.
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

public class VideoCropAdapter extends RecyclerView.Adapter {
    private List<VideoCropInfo> cropInfos = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Pixel width that CropItemHolder writes into every frame image; the height is left as the
     * layout sets it.
     */
    private int itemWidth;

    public VideoCropAdapter(Context context, int itemWidth) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.itemWidth = itemWidth;

        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CropItemHolder(inflater.inflate(R.layout.lf_video_edit_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CropItemHolder itemHolder = (CropItemHolder) holder;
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

    public void clear() {
        cropInfos.clear();
        // A full redraw is used because every item is gone at once.
        notifyDataSetChanged();
    }

    public void addItem(VideoCropInfo cropInfo) {
        cropInfos.add(cropInfo);
        notifyItemInserted(cropInfos.size());
    }

    private final class CropItemHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        CropItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.id_image);
            // The cast requires the image's parent in the item layout to be a LinearLayout; any
            // other parent type throws ClassCastException here.
            LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            frameLayoutParams.width = itemWidth;
            image.setLayoutParams(frameLayoutParams);
        }
    }
}
