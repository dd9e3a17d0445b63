/*
 * Adapts a list of items to the header/footer-aware parent adapter: a copy of the given list is
 * kept, positions are shifted past an optional header, and header and footer positions get view
 * types 1001 and 1002, which the parent adapter binds to its own header and footer views.
 */
package com.ali.android.record.ui.adapter;

import android.content.Context;

import com.ali.android.record.ui.adapter.holder.ViewCacheHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 最典型的情况是列表类型都是同一种Item ViewHolder, 如果有几种不同的Item ViewHolder,
 * 那就在{@link #getItemType(int)}中返回几种Item类型.
 * <p>
 * 1.业务层需要重写{@link #getItemType(int)}
 * 2.不需要care Header/Footer
 * 3.不需要care 一些常规的数据操作
 * <p>
 */

public abstract class BaseListAdapter<M, VH extends ViewCacheHolder> extends HeaderFooterAdapter<M, VH> {
    protected List<M> items = new ArrayList<>();

    public BaseListAdapter(Context context, List<M> items) {
        super(context);
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size() + getHeaderFooterCount();
    }

    /**
     * 获取position对应的数据, Header和Footer返回null.
     */
    public M getItem(int position) {
        // With a header and 3 items, position 0 is the header and 4 is the footer; 4 is not below
        // 3 + 1, so both return null.
        if ((headerView != null && position == 0) || !(position < items.size() + getHeaderCount())) {
            // 1. Header的情况，注意此时的position=0
            // 2. Footer米有忽略
            return null;
        }

        // With a header, position 2 maps to items.get(1).
        return headerView == null ? items.get(position) : items.get(--position); // 注意此时的position是递减了的
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return 1001;
        }
        if (footerView != null && position == items.size() + getHeaderCount()) {
            return 1002;
        }

        return getItemType(position);
    }

    /**
     * 获取Item的类型, position包含Header.
     */
    public abstract int getItemType(int position);
}
