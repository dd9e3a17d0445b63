/*
 * Shows a list of ShareItems in a RecyclerView, one row each, with a title and an icon taken from
 * the item's resources. setItems replaces the list and redraws every row. A tap on a row first
 * reports to the optional listener and then runs the item's own onClick with the adapter's context
 * and the item's payload. A null list shows zero rows.
 */
package com.calbenor.android.manager.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.manager.share.menu.ShareItem;

import java.util.List;

public class SharePlatformAdapter<T> extends RecyclerView.Adapter {
    private Context context;
    private List<ShareItem<T>> items;

    private OnItemClickListener listener = null;

    public interface OnItemClickListener {
        /**
         * Gets the tapped row view, its item and the position the row had when it was bound.
         */
        void onItemClick(View view, ShareItem item, int position);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PlatformViewHolder rows.
        bindItem((PlatformViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlatformViewHolder(parent, viewType);
    }

    public SharePlatformAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ShareItem<T>> items) {
        // The list is stored by reference. Later changes made to it from outside are not drawn
        // until setItems or another notify call runs.
        this.items = items;
        notifyDataSetChanged();
    }

    public PlatformViewHolder createPlatformViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_share_platform, parent, false);
        return new PlatformViewHolder(itemView);
    }

    public void bindItem(PlatformViewHolder holder, final int position) {
        final ShareItem item = items.get(position);
        holder.titleView.setText(item.getTitleRes());
        holder.iconView.setImageResource(item.getIconRes());
        // The position is captured when the row is bound and is not read again at click time. A
        // row that moves without being rebound passes its old index.
        holder.itemView.setOnClickListener(v -> onItemClicked(item, position, v));
    }

    private void onItemClicked(ShareItem item, int position, View v) {
        // The listener hears of the tap before the item runs its own action.
        // SharePlatformUploadAdapter uses the reverse order.
        if (listener != null) {
            listener.onItemClick(v, item, position);
        }
        item.onClick(context, item.item);
    }


    @Override
    public int getItemCount() {
        // Returns zero until setItems supplies a list, so an adapter attached before loading draws
        // no rows.
        return items == null ? 0 : items.size();
    }

    class PlatformViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;

        public PlatformViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_share);
            iconView = (ImageView) itemView.findViewById(R.id.iv_share);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
