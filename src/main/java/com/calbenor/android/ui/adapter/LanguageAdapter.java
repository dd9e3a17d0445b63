/*
 * Lists language options by name and shows a check mark view only on the row whose position was
 * last passed to setChecked.
 */
package com.calbenor.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.language.LanguageOption;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Kept by reference, not copied, so edits to the caller's list appear at the next
     * notifyDataSetChanged.
     */
    private List<LanguageOption> mData;
    /**
     * -1 matches no position, so no row is checked until setChecked is called. Any other
     * out-of-range value behaves the same.
     */
    private int mChecked = -1;

    public LanguageAdapter(Context context, List<LanguageOption> data) {
        mLayoutInflater = LayoutInflater.from(context);
        mData = data;
    }

    /**
     * Rebinds all visible rows so the old checked row hides its mark and the new one shows it. For
     * example, setChecked(2) leaves only the third row's mark visible.
     */
    public void setChecked(int which) {
        mChecked = which;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public LanguageOption getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LanguageViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the view. The list adds the returned view itself.
            convertView = mLayoutInflater.inflate(R.layout.language_settings_item, parent, false);
            viewHolder = new LanguageViewHolder();
            viewHolder.displayText = (TextView) convertView.findViewById(R.id.display);
            viewHolder.checkBox = convertView.findViewById(com.calbenor.base.R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LanguageViewHolder) convertView.getTag();
        }

        LanguageOption language = getItem(position);
        viewHolder.displayText.setText(language.getName());
        // Visibility is set on every row, not only the checked one, because a recycled view may
        // still show the mark from another position.
        viewHolder.checkBox.setVisibility(mChecked == position ?
                View.VISIBLE : View.GONE);

        return convertView;
    }

    class LanguageViewHolder {
        public TextView displayText;
        public View checkBox;
    }

}
