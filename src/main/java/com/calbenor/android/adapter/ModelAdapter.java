/*
 * Reads its rows from a BasePageController and keeps the RecyclerView in step by registering an
 * observer on that controller. Page loads and single-item changes reported to the observer become
 * the matching notify calls. Holder callbacks for bind, attach, detach and recycle are forwarded
 * to ItemHolder hooks, and attaching a view also reports its position to the controller. After
 * release the observer is removed, the controller is dropped and the item count is zero.
 */
package com.calbenor.android.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.calbenor.android.base.basefragment.util.ViewTags;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.base.app.AppHolder;

public abstract class ModelAdapter extends BaseRecyclerAdapter {

    protected Activity activity;
    protected LayoutInflater inflater;
    protected BasePageController controller;
    // Forwards data changes reported by the controller to the adapter.
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void onLoadFinished(PageRequest request) {
            // An ADD at offset 0 redraws everything; otherwise, for example offset 20 with
            // loadedCount 10, only positions 20 through 29 are reported as inserted. Operations
            // other than ADD and REFRESH notify nothing.
            switch (request.operate){
                case ADD:
                    if(request.offset ==0){
                        ModelAdapter.this.notifyDataSetChanged();
                    }else {
                        ModelAdapter.this.notifyItemRangeInserted(request.offset,request.loadedCount);
                    }
                    break;
                case REFRESH:
                    ModelAdapter.this.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onLoadStarted(PageRequest request) {
            super.onLoadStarted(request);
        }

        // Single-position events map one to one, so onItemRemoved(3) drops row 3 and RecyclerView
        // shifts the rows after it up by one.
        @Override
        protected void onItemInserted(int position) {
            super.onItemInserted(position);
            ModelAdapter.this.notifyItemInserted(position);
        }

        @Override
        protected void onItemChanged(int position) {
            super.onItemChanged(position);
            ModelAdapter.this.notifyItemChanged(position);
        }

        @Override
        protected void onItemRemoved(int position) {
            super.onItemRemoved(position);
            ModelAdapter.this.notifyItemRemoved(position);
        }
    };


    public ModelAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public void bindHolder(ItemHolder holder) {
        holder.onBindStart();
        // Deferred through AppHolder.post instead of running inside the attach callback;
        // dispatchItemClick rechecks the controller because release may have cleared it before the
        // posted task runs.
        AppHolder.post(() -> dispatchItemClick(holder));

    }

    /**
     * getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder no longer in the
     * adapter, and that value is passed to the controller unchanged.
     */
    private void dispatchItemClick(ItemHolder holder) {
        if (holder == null || controller == null) {
            return;
        }
        controller.onPositionSelected(holder.getAdapterPosition());
    }

    public void unbindHolder(ItemHolder holder) {
        holder.onUnbind();

    }

    public void recycleHolder(ItemHolder holder) {
        holder.onRecycle();
    }

    /**
     * Needs a controller, since controller is dereferenced without a check. The model is tagged
     * onto itemView before bind runs, so the tag is already set while binding.
     */
    public void bindModel(ItemHolder holder, int position) {
        Model item = controller.getItem(position);
        ViewTags.setModel(holder.itemView, item);
        holder.bind(item, position);

    }

    @Override
    public void release() {
        // Unsubscribes before clearing so the controller stops driving this adapter; a second call
        // does nothing.
        if(controller!=null){
            controller.removeObserver(dataObserver);
            controller = null;
        }
    }

    @Override
    public int getItemCount() {
        if (controller != null) {
            return controller.getItemCount();
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

    }

    /**
     * Anything other than a BasePageController throws ClassCastException here.
     */
    @Override
    public void setData(Object data) {
        setController((BasePageController) data);
    }

    /**
     * These callbacks cast to ItemHolder, so every holder this adapter creates must extend
     * ItemHolder.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        bindHolder((ItemHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindModel((ItemHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        unbindHolder((ItemHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ItemHolder) holder);
    }

    /**
     * Any previous controller is unsubscribed first so only the current one sends notifications. A
     * null argument throws when addObserver is called, and no refresh is requested here until the
     * observer reports a load.
     */
    public void setController(BasePageController controller) {
        if (this.controller != null) {
            this.controller.removeObserver(dataObserver);
        }
        this.controller = controller;
        this.controller.addObserver(dataObserver);

    }

    public Model getModel(int position) {
        // Returns null while no controller is set.
        if (this.controller != null) {
            return controller.getItem(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }
}
