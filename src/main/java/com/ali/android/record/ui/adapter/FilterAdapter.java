/*
 * Shows a list of filter options in a RecyclerView and keeps exactly one of them highlighted. A
 * highlighted row has a selected icon and yellow label; other rows have white labels.
 * BaseListAdapter's create and bind hooks delegate to createHolder and bindItem. The index of the
 * highlighted row is kept in selectedPosition, and each option carries its own selected flag. Both
 * are changed by a row tap (selectItem, which then notifies the optional click listener) or by
 * setSelectedPosition. The RecyclerView passed to the constructor is used to find the live holder
 * of the previously highlighted row so it can be unstyled.
 */
package com.ali.android.record.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ali.android.R;
import com.ali.android.record.bean.FilterOption;
import com.ali.android.record.ui.adapter.holder.FilterHolder;
import com.ali.android.record.ui.adapter.holder.ViewCacheHolder;

import java.util.List;

public class FilterAdapter extends BaseListAdapter {

    private OnItemClickListener itemClickListener;

    /**
     * Starts at 0, so the first change of selection clears the flag of item 0. Binding a flagged
     * option overwrites it with that row's position.
     */
    private int selectedPosition = 0;

    private RecyclerView recyclerView = null;

    @Override
    public void bindItemViewHolder(ViewCacheHolder viewHolder, int position) {
        bindItem((FilterHolder) viewHolder, position);
    }

    @Override
    public ViewCacheHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Only one row type exists; createHolder ignores the viewType it receives.
     */
    @Override
    public int getItemType(int position) {
        return 0;
    }

    public interface OnItemClickListener {
        public void onItemClick(View itemView, FilterOption filterOption, int position);
    }

    public FilterAdapter(Context context, List<FilterOption> itemList, RecyclerView recyclerView) {
        super(context, itemList);
        this.recyclerView = recyclerView;
    }

    public FilterHolder createHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(parent, R.layout.lf_ugc_publish_record_filter_item);
    }

    /**
     * Styles the row from the option's selected flag rather than from selectedPosition. A rebind
     * therefore always reflects the flags.
     */
    public void bindItem(final FilterHolder holder, final int position) {
        final FilterOption filterOption = (FilterOption) getItem(position);
        if (filterOption != null) {
            if (filterOption.selected) {
                // Recording the position here keeps selectedPosition in step with the data after a
                // full refresh, as long as some option arrives already flagged.
                selectedPosition = position;
                holder.filterIcon.setSelected(true);
                holder.filterName.setTextColor(context.getResources().getColor(R.color.lf_color_ffd855));
            } else {
                holder.filterIcon.setSelected(false);
                holder.filterName.setTextColor(context.getResources().getColor(R.color.white));
            }
            holder.filterIcon.setImageResource(filterOption.iconRes);
            holder.filterName.setText(filterOption.label);
            // The listener captures the position from this bind. Each notifyItemChanged from
            // selectItem or setSelectedPosition rebinds the row and replaces the listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is updated before the external listener runs, so the listener sees
                    // the new option already flagged.
                    selectItem(filterOption, holder, position);
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.itemView, filterOption, position);
                    }
                }
            });
        }
    }

    /**
     * Restyles the tapped row's holder directly instead of rebinding it. selectedPosition is
     * overwritten last because every earlier step uses the old value. Tapping the row that is
     * already selected clears its flag and white-styles it, then styles and flags it again, so it
     * ends selected.
     */
    private void selectItem(FilterOption filterOption, FilterHolder holder, int position) {
        FilterOption oldSelectedFilterOption = (FilterOption) getItem(selectedPosition);
        if (oldSelectedFilterOption != null) {
            oldSelectedFilterOption.selected = false;
        }
        // No holder is returned when nothing is laid out at that position; the old position then
        // goes to notifyItemChanged instead of being restyled here.
        FilterHolder filterHolder = (FilterHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
        if (filterHolder != null) {
            filterHolder.filterName.setTextColor(context.getResources().getColor(R.color.white));
            filterHolder.filterIcon.setSelected(false);
        } else {
            notifyItemChanged(selectedPosition);
        }
        holder.filterIcon.setSelected(true);
        holder.filterName.setTextColor(context.getResources().getColor(R.color.lf_color_ffd855));
        filterOption.selected = true;
        selectedPosition = position;
    }

    /**
     * Unlike selectItem, this does not style the new row's view directly; it sets the option's
     * flag and has the row bound again, which shows it as selected.
     */
    public void setSelectedPosition(int position) {
        FilterOption oldSelectedFilterOption = (FilterOption) getItem(selectedPosition);
        if (oldSelectedFilterOption != null) {
            oldSelectedFilterOption.selected = false;
        }
        FilterHolder filterHolder = (FilterHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
        if (filterHolder != null) {
            filterHolder.filterName.setTextColor(context.getResources().getColor(R.color.white));
            filterHolder.filterIcon.setSelected(false);
        } else {
            notifyItemChanged(selectedPosition);
        }
        // Set before the null check, so a position with no item still becomes selectedPosition.
        selectedPosition = position;
        FilterOption selectedFilterOption = (FilterOption) getItem(position);
        if (selectedFilterOption != null) {
            selectedFilterOption.selected = true;
            // The rebind runs bindItem, which applies the selected styling from the flag set just
            // above.
            notifyItemChanged(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
