/*
 * Shows a list of magic effects with a per-entry download state and a selection mark. The first
 * position is always drawn as a cancel icon instead of the entry's own image. setMagicInfos only
 * stores the list reference and does not notify the RecyclerView. Taps go through the adapter's
 * single onClick: it reads the row position stored as a tag on the image view and passes the
 * matching MagicInfo to the registered MagicItemClickListener.
 */
package com.ali.android.record.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ali.android.R;
import com.ali.android.record.bean.MagicInfo;
import com.calbenor.base.util.image.ImageBinder;

import java.util.List;

public class MagicViewAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private MagicItemClickListener itemClickListener;
    /**
     * Null until setMagicInfos is called; getItemCount then reports 0, so no bind runs against it.
     */
    private List<MagicInfo> magicInfos;

    public void setMagicInfos(List<MagicInfo> magicInfos) {
        this.magicInfos = magicInfos;
    }


    public void setItemClickListener(MagicItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_record_magic_item, parent, false);
        return new MagicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MagicViewHolder magicViewHolder = (MagicViewHolder) holder;
        MagicInfo info = magicInfos.get(position);
        // Position 0 gets a fixed drawable and hides both the download icon and the spinner,
        // whatever that entry's status is.
        if (position == 0) {

            magicViewHolder.image.setImageResource(R.drawable.ugc_icon_magic_cancel);
            magicViewHolder.downloadIcon.setVisibility(View.GONE);
            magicViewHolder.loadingBar.setVisibility(View.GONE);

        } else {
            // Loads the entry's image with a default drawable as placeholder; the status branches
            // below only adjust alpha and the two indicators.
            ImageBinder.loadWithResPlaceholder(magicViewHolder.image, info.img,
                    R.drawable.ugc_icon_magic_default);

            if (info.status == MagicInfo.Status.DOWNLOADED) {
                magicViewHolder.image.setAlpha(1f);
                magicViewHolder.downloadIcon.setVisibility(View.GONE);
                magicViewHolder.loadingBar.setVisibility(View.GONE);

            } else if (info.status == MagicInfo.Status.DOWNLOADING) {
                // A half-transparent image plus the spinner marks an effect still downloading.
                // NONE shows the download icon at full opacity, and DOWNLOADED hides both
                // indicators.
                magicViewHolder.image.setAlpha(0.5f);
                magicViewHolder.loadingBar.setVisibility(View.VISIBLE);
                magicViewHolder.downloadIcon.setVisibility(View.GONE);

            } else if (info.status == MagicInfo.Status.NONE) {
                magicViewHolder.image.setAlpha(1f);
                magicViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                magicViewHolder.loadingBar.setVisibility(View.GONE);

            }

        }
        // Applied to every row including the cancel entry, so position 0 can also show as
        // selected.
        magicViewHolder.selectIcon.setVisibility(info.selected ? View.VISIBLE : View.GONE);

        // The tag carries the bind-time position to onClick, which lets one adapter-wide listener
        // serve all rows.
        magicViewHolder.image.setTag(R.id.magic_pos, position);
        magicViewHolder.image.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return magicInfos != null ? magicInfos.size() : 0;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag(R.id.magic_pos);
        if (tag instanceof Integer) {
            // The tag is a boxed Integer here because instanceof succeeded; the cast unboxes it.
            int pos = (int) tag;
            MagicInfo magicInfo = magicInfos.get(pos);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(magicInfo);
            }

        }
    }

    /**
     * Looks up the four child views once per inflated row so binds don't repeat findViewById.
     */
    private class MagicViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView downloadIcon;
        private ImageView selectIcon;
        private ProgressBar loadingBar;

        private MagicViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.record_magic_image);
            downloadIcon = itemView.findViewById(R.id.record_magic_download);
            selectIcon = itemView.findViewById(R.id.record_magic_select);
            loadingBar = itemView.findViewById(R.id.record_magic_loading);
        }
    }

    public interface MagicItemClickListener {
        void onItemClick(MagicInfo info);
    }

}
