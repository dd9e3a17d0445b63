package com.ali.android.record.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ali.android.record.ui.adapter.holder.ViewCacheHolder;

/**
 * 带Header/Footer的列表适配器.
 */

public abstract class HeaderFooterAdapter<M, VH extends ViewCacheHolder> extends RecyclerView.Adapter {
    /**
     * A null view means there is no header or footer, and its count is 0.
     */
    protected View headerView;
    protected View footerView;
    protected Context context;

    public HeaderFooterAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewCacheHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1001 and 1002 are reserved for the header and footer, so subclass item types must not
        // use them.
        if (viewType == 1001) {
            return new ViewCacheHolder(headerView);
        } else if (viewType == 1002) {
            return new ViewCacheHolder(footerView);
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }

    /**
     * 这个方法用于创建除了HEADER/FOOTER之外的Item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType The view type of the new View.
     */
    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewCacheHolder) holder, position);
    }

    /**
     * Header and footer holders are never bound. Items receive the raw adapter position, which
     * includes the header offset.
     */
    public void bindViewHolder(ViewCacheHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1001:
            case 1002:
                break;
            default:
                // Unchecked cast; createItemViewHolder must return VH for every non-reserved type.
                bindItemViewHolder((VH) holder, position);
                break;
        }
    }

    /**
     * 这个方法用于绑定除了HEADER/FOOTER之外的Item ViewHolder.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the item at the given position
     *                 in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    public abstract void bindItemViewHolder(VH holder, int position);

    /**
     * 获取Header/Footer的个数.
     */
    public int getHeaderFooterCount() {
        return getHeaderCount() + getFooterCount();
    }

    /**
     * 获取Header的个数.
     */
    public int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

    /**
     * 获取Footer的个数.
     */
    public int getFooterCount() {
        return footerView == null ? 0 : 1;
    }

}
