/*
 * Wraps a RecyclerView adapter so an optional header view sits at position 0 and an optional
 * footer view at the last position. The inner adapter reads the helper's headerView and footerView
 * on every call and, when a header exists, shifts positions back by one for the wrapped adapter.
 * It reserves view types -1 and -2 for the two views, builds their holders through the supplied
 * creator, and forwards lifecycle callbacks for other holders. Header and footer take the full
 * width in grid and staggered grid layouts.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.adapter.PlaceholderViewHolder;

import java.util.List;

public class HeaderFooterHelper<T extends RecyclerView.ViewHolder> {

    /**
     * Given to the RecyclerView in place of the wrapped adapter; header and footer are counted in
     * its positions.
     */
    public class HeaderFooterAdapter extends RecyclerView.Adapter<T> {
        private final RecyclerView.Adapter<T> wrapped;
        private final HeaderFooterHolderCreator<T> creator;

        private HeaderFooterAdapter(RecyclerView.Adapter<T> wrapped, HeaderFooterHolderCreator<T> creator) {
            this.creator = creator;
            // The assert runs only when Java assertions are enabled; otherwise a null wrapped
            // adapter fails on first use.
            assert wrapped != null;
            this.wrapped = wrapped;
        }

        private boolean isHeader(int position) {
            return null != headerView && position == 0;
        }

        private boolean isFooter(int position) {
            // The footer position depends on getItemCount(), which already counts header and
            // footer: wrapped.getItemCount() of 10 with both views gives getItemCount() of 12 and
            // footer position 11.
            return null != footerView && position == (this.getItemCount() - 1);
        }

        private void setFullSpan(RecyclerView.ViewHolder holder, int position) {
            // Only StaggeredGridLayoutManager params are changed; grid layouts get their full span
            // from the lookup set in onAttachedToRecyclerView.
            if (isHeader(position) || isFooter(position)) {
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                    if (p != null) {
                        p.setFullSpan(true);
                    }
                }
            }
        }


        @Override
        public void onBindViewHolder(T holder, int position) {
            // PlaceholderViewHolder holders are not bound by the wrapped adapter; with a header,
            // position 1 binds wrapped item 0.
            if (!(holder instanceof PlaceholderViewHolder)) {
                wrapped.onBindViewHolder(holder, null != headerView ? position - 1 : position);
            }
        }

        @Override
        public void onBindViewHolder(T holder, int position, List<Object> payloads) {
            if (!(holder instanceof PlaceholderViewHolder)) {
                wrapped.onBindViewHolder(holder, null != headerView ? position - 1 : position, payloads);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // -1 and -2 are reserved for header and footer; if the wrapped adapter used them,
            // onCreateViewHolder(ViewGroup, int) would build header or footer holders for its
            // items.
            if (isHeader(position)) return -1;
            if (isFooter(position)) return -2;
            return wrapped.getItemViewType(null != headerView ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            // Header and footer both report id -1.
            if (isHeader(position) || isFooter(position)) return -1;
            return wrapped.getItemId(null != headerView ? position - 1 : position);
        }

        @Override
        public int getItemCount() {
            // Each present view adds one to the wrapped count.
            return wrapped.getItemCount() + (null != headerView ? 1 : 0) + (null != footerView ? 1 : 0);
        }

        @Override
        public void onViewRecycled(T holder) {
            if (!(holder instanceof PlaceholderViewHolder)) {
                wrapped.onViewRecycled(holder);
            }
        }

        @Override
        public boolean onFailedToRecycleView(T holder) {
            // Placeholder holders get the default answer, all others the wrapped adapter's.
            return holder instanceof PlaceholderViewHolder ? super.onFailedToRecycleView(holder) : wrapped.onFailedToRecycleView(holder);
        }

        @Override
        public void onViewAttachedToWindow(T holder) {
            if (!(holder instanceof PlaceholderViewHolder)) {
                wrapped.onViewAttachedToWindow(holder);
            }
            // Runs for every holder, placeholders included, using the adapter position at attach
            // time.
            setFullSpan(holder, holder.getAdapterPosition());
        }

        @Override
        public void onViewDetachedFromWindow(T holder) {
            if (!(holder instanceof PlaceholderViewHolder)) {
                wrapped.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            // Observers go to the wrapped adapter, so its notices reach the RecyclerView directly
            // with the wrapped adapter's own positions.
            wrapped.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            wrapped.unregisterAdapterDataObserver(observer);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            wrapped.onAttachedToRecyclerView(recyclerView);
            // The layout manager is read here, so it must be set on the RecyclerView before this
            // adapter is attached; any span size lookup set earlier is replaced.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) layoutManager;
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Header and footer positions return grid.getSpanCount(); every other
                        // position returns 1.
                        return (isHeader(position) || isFooter(position)) ? grid.getSpanCount() : 1;
                    }
                });
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            wrapped.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and footer holders wrap the stored views; parent is not used for them.
            if (viewType == -1) return creator.generateHolder(headerView);
            if (viewType == -2) return creator.generateHolder(footerView);
            return wrapped.onCreateViewHolder(parent, viewType);
        }
    }

    public interface HeaderFooterHolderCreator<T> {
        T generateHolder(View header);
    }

    /**
     * Built once in the constructor, so the helper always hands out the same adapter.
     */
    private HeaderFooterAdapter adapter;
    private View headerView;
    private View footerView;

    public void setFooterView(View footerView) {
        // Null is ignored, so a footer once set is not removed here; each accepted view is
        // followed by a change notice on the wrapped adapter, where observers are registered.
        if (null == footerView) return;
        this.footerView = footerView;
        adapter.wrapped.notifyDataSetChanged();
    }

    public HeaderFooterHelper(RecyclerView.Adapter<T> wrapped, HeaderFooterHolderCreator<T> creator) {
        this.adapter = new HeaderFooterAdapter(wrapped, creator);
    }


    public HeaderFooterAdapter getAdapter() {
        return adapter;
    }
}
