/*
 * Adapts a list of items for a RecyclerView and places header views before them and footer views
 * after them, all in one run of adapter positions: headers first, then items, then footers. Each
 * mutator edits the items list and then reports the change shifted by getHeaderCount(), so adapter
 * position equals data index plus header count. getItemViewType returns a header or footer map
 * key, or delegates to getBaseItemViewType. onCreateViewHolder maps those keys back to the stored
 * views and hands every other type to onCreateItemViewHolder. Grid and staggered layouts are set
 * up so that headers and footers span the full row.
 */
package com.calbenor.android.ui.widgets.recycleview.adapter;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.ui.widgets.recycleview.holder.CachedViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewWithHeaderAndFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys double as view types, and the header at adapter position p uses the key at index p.
     * onCreateViewHolder checks this map before creating item holders, so an item view type equal
     * to a key here would get that header's view instead.
     */
    protected SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    /**
     * Filled by addFooterView. A footer's index is its adapter position minus the header and item
     * counts.
     */
    protected SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    /**
     * Holds data indexes, not adapter positions. getItems returns this list itself, so edits made
     * through it send no notification.
     */
    protected List<T> items = new ArrayList<>();
    /**
     * Set by setItemEventListener. While it is null, onBindViewHolder attaches no click listener.
     */
    protected ItemEventListener<T> itemListener;

    /**
     * Called from onCreateViewHolder for every view type that is not a header or footer key.
     */
    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Receives the data index, already shifted past the headers, not the adapter position.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);


    /**
     * Null items and negative positions are ignored. A position above the item count reaches
     * List.addAll, which throws IndexOutOfBoundsException.
     */
    public void addItem(int position, T item) {
        if (item == null || position < 0) {
            return;
        }
        List<T> list = new ArrayList<>(1);
        list.add(item);
        insertAll(position, list);
    }

    /**
     * Inserting at items.size() means the change range in insertAll works out to exactly the new
     * tail, because items.size() - position equals list.size().
     */
    public void addAll(List<T> list) {
        if (list == null) {
            return;
        }
        insertAll(items.size(), list);
    }

    /**
     * The header count shifts data indexes to adapter positions. With 2 headers and 3 items,
     * inserting 2 at index 1 calls notifyItemRangeInserted(3, 2) and then
     * notifyItemRangeChanged(3, 4), because 4 items now sit at or after the insert point.
     */
    public void insertAll(int position, List<T> list) {
        if (position < 0 || list == null) {
            return;
        }
        items.addAll(position, list);
        notifyItemRangeInserted(getHeaderCount() + position, list.size());
        // Rows from the insert point to the end are rebound so that rows which moved down pick up
        // their new data indexes, which their click listeners capture.
        notifyItemRangeChanged(getHeaderCount() + position, items.size() - position);
    }

    /**
     * If the list was empty, everything is refreshed. Otherwise only the range after the old last
     * item is reported as inserted, and no existing row moves, so bound indexes stay correct.
     */
    @Deprecated
    public void appendItems(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        int oldSize = items.size();
        items.addAll(list);
        if (oldSize <= 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(getHeaderCount() + oldSize, list.size());
        }
    }


    public void removeItem(int position) {
        // Only data indexes from 0 to size - 1 are accepted.
        if (position < 0 || position > items.size() - 1) {
            return;
        }

        items.remove(position);
        notifyItemRemoved(getHeaderCount() + position);
        // Rows after the removed one move up by one and are rebound. For example, with 1 header
        // and 5 items, removing index 2 reports a removal at 3 and then a change of 2 rows
        // starting at 3.
        notifyItemRangeChanged(getHeaderCount() + position, items.size() - position);
    }

    /**
     * Nothing happens unless every element is present. Every equal occurrence is dropped, and each
     * removed position is passed on, including ones outside a contiguous run.
     */
    public void removeAll(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (items.containsAll(list)) {
            // startPos ends up as the lowest removed index. At least one item always goes, because
            // containsAll passed and the list is non-empty.
            int startPos = items.size();
            // The loop walks backwards so that removing index i does not shift the indexes still
            // to be visited, and each notifyItemRemoved matches the list as it stands at that
            // moment.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (list.contains(items.get(i))) {
                    items.remove(i);
                    notifyItemRemoved(getHeaderCount() + i);
                    startPos = i;
                }
            }
            // Rows from the lowest removed index to the end are rebound. For example, with no
            // headers and items [a,b,c,d], removing [b,d] removes 3 and then 1, and reports a
            // change of 1 row starting at 1, which covers c.
            notifyItemRangeChanged(getHeaderCount() + startPos, items.size() - startPos);
        }
    }


    /**
     * Copies the items at start through start + length - 1 and removes them by equality through
     * removeAll, so equal items elsewhere in the list are removed too. An index outside the list
     * makes get throw.
     */
    public void removeRange(int start, int length) {
        // This local list shadows the field, and this.items is the adapter's data.
        List<T> items = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            items.add(this.items.get(start + i));
        }
        removeAll(items);
    }

    /**
     * Takes a data index and shifts it past the headers.
     */
    public void refreshItem(int position) {
        notifyItemChanged(getHeaderCount() + position);
    }

    /**
     * positionStart is a data index; adding the header count turns it into an adapter position.
     * It reports a change: the caller has already inserted the item through addItem and refreshes
     * the rows before it.
     */
    public void notifyDataRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
    }

    /**
     * Copies the contents into the existing list instead of keeping the caller's reference. A null
     * or empty argument leaves the list empty.
     */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null && !list.isEmpty()) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * items is assigned at construction, so the null check only matters if a subclass reassigns
     * the protected field.
     */
    public boolean isDataEmpty() {
        return items == null || items.isEmpty();
    }

    public void setItemEventListener(ItemEventListener<T> l) {
        itemListener = l;
    }

    /**
     * The nth footer added gets the key 200000 + n - 1, so footers keep the order in which they
     * were added. No change is notified here.
     */
    public void addFooterView(View footerView) {
        // footer view types are keyed from 200000 upwards
        footerViews.put(footerViews.size() + 200000, footerView);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getDataCount() {
        return items.size();
    }

    public  int getFooterCount() {
        return footerViews.size();
    }

    protected boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    /**
     * For example, with 1 header and 3 items, positions 4 and above are footers.
     */
    protected boolean isFooterPosition(int position) {
        return position >= getHeaderCount() + getDataCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return headerViews.keyAt(position);
        } else if (isFooterPosition(position)) {
            // With 1 header, 3 items and one footer keyed 200000, position 4 gives footer index 0
            // and view type 200000.
            return footerViews.keyAt(position - getHeaderCount() - getDataCount());
        } else {
            return getBaseItemViewType(position - getHeaderCount());
        }
    }

    /**
     * Returns RecyclerView's default type, 0, unless a subclass overrides it. The argument is a
     * data index.
     */
    protected int getBaseItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder wraps the stored View instance itself, not a new inflation.
        if (headerViews.get(viewType) != null) {
            return CachedViewHolder.create(parent.getContext(), headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null) {
            return CachedViewHolder.create(parent.getContext(), footerViews.get(viewType));
        }

        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int oriPosition) {
        // Header and footer views are built already, so they need no binding.
        if (isHeaderPosition(oriPosition)) {
            return;
        } else if (isFooterPosition(oriPosition)) {
            return;
        }

        // dataIndex is fixed at bind time. The rebind notifications in insertAll, removeItem and
        // removeAll keep it current after rows move.
        final int dataIndex = oriPosition - getHeaderCount();

        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // If the list has shrunk to or below the captured index since binding, the
                    // click is dropped.
                    if (items != null && items.size() > dataIndex) {
                        itemListener.onItemClick(items.get(dataIndex), dataIndex);
                    }
                }
            });
        }
        onBindItemViewHolder(holder, dataIndex);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getDataCount() + getFooterCount();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layout manager is read when the adapter attaches, so a layout manager set on the
        // RecyclerView afterwards is not adjusted.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = ((GridLayoutManager) layoutManager);
            // The previous lookup is kept so that item rows keep their own span sizes.
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();

            // headers and footers take a whole row
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    if (headerViews.get(viewType) != null) {
                        return gridLayoutManager.getSpanCount();
                    } else if (footerViews.get(viewType) != null) {
                        return gridLayoutManager.getSpanCount();
                    } else if (spanSizeLookup != null) {
                        return spanSizeLookup.getSpanSize(position);
                    }

                    return 1;
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Staggered grids have no span lookup, so header and footer holders are marked full span
        // on their layout params as they attach.
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }


    /**
     * Receives the item together with its data index, not its adapter position.
     */
    public static interface ItemEventListener<T> {
        void onItemClick(T item, int position);
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
