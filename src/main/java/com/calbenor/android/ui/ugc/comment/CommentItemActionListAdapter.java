/*
 * Shows a list of plain text rows taken from a string array, each row a centred, bold TextView
 * 44dp tall. setData swaps the array and tells the attached list to redraw, and getItem turns a
 * null array or an out-of-range position into an empty string, so every row gets text.
 */
package com.calbenor.android.ui.ugc.comment;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbenor.base.util.ScreenUtils;
import com.vaka.message.R;

public class CommentItemActionListAdapter extends BaseAdapter {
    private String[] mData;

    public CommentItemActionListAdapter(String[] data) {
        mData = data;
    }

    public void setData(String[] data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null && position >= 0 && position < mData.length ? mData[position] : "";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // New row views are built only when the list offers none to recycle, so all this styling
        // is applied once per view and a recycled convertView keeps it.
        if (convertView == null) {
            textView = new TextView(parent.getContext());
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(44.0F)));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(parent.getResources().getColor(R.color.white));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                parent.getContext().getResources().getDimension(com.ali.android.R.dimen.general_text_size_16sp));
            // This colour replaces the one set two lines above, so rows end up in this dark grey
            // rather than the white resource colour.
            textView.setTextColor(Color.parseColor("#FF2C2C2C"));
            textView.getPaint().setFakeBoldText(true);

        } else {
            textView = (TextView)convertView;
        }
        // The cast holds because getItem returns only array entries or the empty string, never
        // another type.
        textView.setText((String)getItem(position));

        return textView;
    }
}
