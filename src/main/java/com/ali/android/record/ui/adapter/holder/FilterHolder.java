/*
 * Holds a filter row's icon and name, inflating the given layout through ViewCacheHolder and
 * looking up both views once, in the constructor.
 */
package com.ali.android.record.ui.adapter.holder;

import android.support.annotation.LayoutRes;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;

public class FilterHolder extends ViewCacheHolder {
    public ImageView filterIcon;
    public TextView filterName;

    public FilterHolder(ViewGroup viewGroup, @LayoutRes int layoutId) {
        super(viewGroup, layoutId);
        filterIcon = getView(R.id.ugc_filter_icon);
        filterName = getView(R.id.ugc_filter_name);
    }
}
