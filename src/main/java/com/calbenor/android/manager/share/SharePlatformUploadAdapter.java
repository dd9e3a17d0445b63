/*
 * Shows ShareContent share targets in a RecyclerView as icon-only cells. The click handler is set
 * on the icon view rather than on the whole row. A tap runs the item's own action first and then
 * tells the optional listener, which gets only the view and the position. getItemCount reads the
 * list with no null check, so setItems must be called before the list is laid out.
 */
package com.calbenor.android.manager.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.manager.share.menu.ShareItem;

import java.util.List;

public class SharePlatformUploadAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ShareItem<ShareContent>> items;

    private OnItemClickListener listener = null;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates UploadViewHolder rows.
        bindItem((UploadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUploadViewHolder(parent, viewType);
    }

    public SharePlatformUploadAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ShareItem<ShareContent>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public UploadViewHolder createUploadViewHolder(ViewGroup parent, int viewType) {
        // Inflates the upload-specific cell layout, which this adapter expects to contain an image
        // view with id ivIcon.
        View itemView = LayoutInflater.from(context).inflate(R.layout.ugc_share_upload_recycleview_item, parent, false);
        return new UploadViewHolder(itemView);
    }

    public void bindItem(UploadViewHolder holder, final int position) {
        final ShareItem item = items.get(position);
        holder.iconView.setImageResource(item.getIconRes());
        // The handler sits on the icon, not on itemView, and the position it passes is the one
        // captured at bind time.
        holder.iconView.setOnClickListener(v -> onItemClicked(item, position, v));
    }

    private void onItemClicked(ShareItem item, int position, View v) {
        // The item acts first and the listener hears of it afterwards, the reverse of the order in
        // SharePlatformAdapter.
        item.onClick(context, item.item);
        if (listener != null) {
            listener.onItemClick(v, position);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    class UploadViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        public UploadViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
