/*
 * Binds UGCFollow entries to UGCFanAuthorItem rows in a header/footer adapter, passing each row
 * its item, position and the scene and refer strings fixed at construction.
 */
package com.calbenor.android.ui.ugc.follow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.ui.widgets.item.UGCFanAuthorItem;
import com.calbenor.android.ui.widgets.recycleview.adapter.RecyclerViewWithHeaderAndFooterAdapter;

public class FollowListAdapter extends RecyclerViewWithHeaderAndFooterAdapter<UGCFollow> {

    /**
     * Passed unchanged to every renderView call, so all rows in one adapter share the same scene
     * and refer.
     */
    private String scene;
    private String refer;

    public FollowListAdapter(String currentScene, String currentRefer) {
        scene = currentScene;
        refer = currentRefer;
    }


    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // The custom view is the whole row; FollowViewHolder casts itemView back to
        // UGCFanAuthorItem, so rows have to come from here.
        UGCFanAuthorItem authorItem = new UGCFanAuthorItem(parent.getContext());
        return new FollowViewHolder(authorItem);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null list leaves the row unbound rather than throwing.
        if (items == null) return;
        if (holder instanceof FollowViewHolder) {
            UGCFollow item = items.get(position);
            FollowViewHolder followViewHolder = (FollowViewHolder) holder;
            followViewHolder.authorItem.renderView(item,position,scene,refer);
        }
    }

    private static class FollowViewHolder extends RecyclerView.ViewHolder {
        public UGCFanAuthorItem authorItem;

        public FollowViewHolder(View itemView) {
            super(itemView);
            authorItem = (UGCFanAuthorItem) itemView;
        }
    }
}
