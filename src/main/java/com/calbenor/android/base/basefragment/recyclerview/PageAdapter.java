/*
 * Shows the items of a BasePageController through the card adapter. bindPage registers an observer
 * that turns page events into RecyclerView notices: a refresh or an append at offset 0 redraws
 * everything, other appends insert a range, and single inserts, changes and removals are passed on
 * by position. Each attached holder posts a check that hands its position to the page's
 * onPositionSelected, so a PagedListPage can load more near the end. release() stops and recycles
 * attached cells, then unregisters the observer and drops the page.
 */
package com.calbenor.android.base.basefragment.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.calbenor.android.base.basefragment.card.Card;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.base.app.AppHolder;

/**
 * Items and count come from the bound BasePageController; with none bound there are 0 items and
 * getModel returns null.
 */
public class PageAdapter extends ModelAdapter {

    private DataObserver pageObserver = new DataObserver() {

        @Override
        public void onLoadFinished(DataObserver.PageRequest request) {
            // Operations other than REFRESH and ADD send no notice.
            switch (request.operate) {
                case REFRESH:
                    PageAdapter.this.notifyDataSetChanged();
                    break;
                case ADD:
                    // An ADD at offset 0 calls notifyDataSetChanged(); otherwise
                    // notifyItemRangeInserted(offset, loadedCount) is called with the values set in
                    // onLoadMoreSuccess.
                    if (request.offset == 0) {
                        PageAdapter.this.notifyDataSetChanged();
                    } else {
                        PageAdapter.this.notifyItemRangeInserted(request.offset, request.loadedCount);
                    }
                    break;
            }
        }

        @Override
        protected void onLoadStarted(DataObserver.PageRequest request) {
            super.onLoadStarted(request);
            // Clearing only empties the tracked set; the cells are neither stopped nor recycled,
            // so a later release() reaches only holders attached after this.
            PageAdapter.this.clearCells();
        }

        @Override
        protected void onItemInserted(int pos) {
            super.onItemInserted(pos);
            PageAdapter.this.notifyItemInserted(pos);
        }

        @Override
        protected void onItemChanged(int pos) {
            super.onItemChanged(pos);
            PageAdapter.this.notifyItemChanged(pos);
        }

        @Override
        protected void onItemRemoved(int pos) {
            super.onItemRemoved(pos);
            PageAdapter.this.notifyItemRemoved(pos);
        }
    };

    /**
     * Null until bindPage and again after release().
     */
    private BasePageController pageData;

    @Override
    protected void onCardCreated(Card card) {
        // Cards get the page bound at creation time, null if created before bindPage.
        card.setPage(pageData);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onRecycle((ModelViewHolder) holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onAttach((ModelViewHolder) holder);
    }

    @Override
    public Model getModel(int position) {
        if (null != pageData) {
            return pageData.getItem(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public int getItemCount() {
        if (null != pageData) {
            return pageData.getItemCount();
        }
        return 0;
    }

    @Override
    public void onAttach(final ModelViewHolder holder) {
        super.onAttach(holder);
        // The load-more check is posted, so it reads holder.getAdapterPosition() when the runnable
        // runs, not during attach.
        AppHolder.post(new Runnable() {
            @Override
            public void run() {
                checkLoadMore(holder);
            }
        });
    }

    private void checkLoadMore(ModelViewHolder holder) {
        // getAdapterPosition() may be NO_POSITION (-1) by the time this runs; it is passed on
        // unchanged.
        if (null == holder || null == pageData) return;
        pageData.onPositionSelected(holder.getAdapterPosition());
    }

    @Override
    public void release() {
        // Cells are stopped while the page is still bound.
        super.release();
        if (pageData != null) {
            pageData.removeObserver(pageObserver);
            this.pageData = null;
        }
    }


    @Override
    public void setData(Object data) {
        // Data that is not a BasePageController throws ClassCastException.
        bindPage((BasePageController) data);
    }

    public void bindPage(BasePageController page) {
        // A null page throws at addObserver after the field is already set.
        this.pageData = page;
        this.pageData.addObserver(pageObserver);
    }


    @Override
    public void onRecycle(ModelViewHolder holder) {
        super.onRecycle(holder);
    }


}
