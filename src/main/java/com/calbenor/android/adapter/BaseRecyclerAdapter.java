package com.calbenor.android.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<D, I, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract void setData(D data);

    public abstract void release();

    public abstract I getItem(int position);
}
