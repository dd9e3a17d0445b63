/*
 * Binds CountryModel entries into a RecyclerView with two row kinds, index rows and country rows,
 * chosen by each model's getType value. getBaseItemViewType hands that value to the inherited
 * header and footer adapter. onCreateItemViewHolder builds the matching custom view, and
 * onBindItemViewHolder renders it. Only country rows receive the selection listener given to the
 * constructor.
 */
package com.calbenor.android.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.entity.user.CountryModel;
import com.calbenor.android.ui.widgets.profile.CountryItem;
import com.calbenor.android.ui.widgets.profile.IndexItem;
import com.calbenor.android.ui.widgets.recycleview.adapter.RecyclerViewWithHeaderAndFooterAdapter;

public class CountryAdapter extends RecyclerViewWithHeaderAndFooterAdapter<CountryModel> {

    /**
     * Passed unchanged to each CountryItem.renderView. What triggers onItemClick is decided there.
     */
    private OnCountrySelectedListener listener;

    public interface OnCountrySelectedListener {
        void onItemClick(CountryModel model);
    }


    public CountryAdapter(OnCountrySelectedListener listener) {
        this.listener = listener;
    }


    // item type -2: index row, -3: country row
    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Any type other than -2 gets a country row, so an unexpected type still builds a
        // CountryItem.
        if (viewType == -2) {
            return new IndexItemHolder(new IndexItem(parent.getContext()));
        } else {
            return new CountryItemHolder(new CountryItem(parent.getContext()));
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // items is the inherited list, and a null entry is skipped without rendering.
        CountryModel model = items.get(position);
        if (model == null) {
            return;
        }
        int viewType = model.getType();
        // Both the model's type and the holder's class must agree. On a mismatch the holder is
        // left as it was last bound.
        if (viewType == -2 && holder instanceof IndexItemHolder) {
            ((IndexItemHolder) holder).indexItem.renderView(model);
        } else if (viewType == -3 && holder instanceof CountryItemHolder) {
            ((CountryItemHolder) holder).countryItem.renderView(model, listener);
        }
    }

    @Override
    protected int getBaseItemViewType(int position) {

        // The model's own type becomes the view type, so -2 or -3 decides which holder
        // onCreateItemViewHolder builds.
        return items.get(position).getType();
    }

    private class IndexItemHolder extends RecyclerView.ViewHolder {
        public IndexItem indexItem;
        public IndexItemHolder(View itemView) {
            super(itemView);
            // The item view is the IndexItem created in onCreateItemViewHolder, so this cast
            // holds.
            indexItem = (IndexItem) itemView;
        }
    }

    private class CountryItemHolder extends RecyclerView.ViewHolder {
        public CountryItem countryItem;
        public CountryItemHolder(View itemView) {
            super(itemView);
            // The item view is the CountryItem created in onCreateItemViewHolder, so this cast
            // holds.
            countryItem = (CountryItem) itemView;
        }
    }
}
