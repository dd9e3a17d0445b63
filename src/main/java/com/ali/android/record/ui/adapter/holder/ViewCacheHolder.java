/*
 * A RecyclerView holder that can inflate a layout into its parent and caches child-view lookups by
 * id. Subclasses such as FilterHolder call getView, which walks the view tree only the first time
 * each id is requested.
 */
package com.ali.android.record.ui.adapter.holder;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewCacheHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views = new SparseArray<>();

    public ViewCacheHolder(ViewGroup viewGroup, @LayoutRes int layoutId) {
        // With attachToRoot false, the view gets layout params from the parent but is not added to
        // it.
        super(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
    }

    public ViewCacheHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(@IdRes int viewId) {
        View view = views.get(viewId);
        // A missing id stores null, so it is searched again on every later call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller.
        return (T) view;
    }
}
