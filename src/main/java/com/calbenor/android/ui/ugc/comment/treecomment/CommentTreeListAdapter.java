/*
 * Feeds a flat list of comment-tree rows to a RecyclerView, picking a row layout from each item's
 * comment type. The base adapter supplies header and footer handling, the items list and the
 * header views. This class maps types 0–4 to view holders, binds each row with the types of its
 * neighbours, and routes more/close taps back to the item click listener. The bottom row doubles
 * as an empty-list hint sized against the parent view's height. Header attach and detach events go
 * to an optional callback, and helpers report header heights and turn data indexes into adapter
 * positions.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ReplyItem;
import com.calbenor.android.ui.ugc.comment.treecomment.view.UGCCommentItemView;
import com.calbenor.android.ui.ugc.comment.treecomment.view.UGCCommentReplyItemView;
import com.calbenor.android.ui.widgets.recycleview.adapter.RecyclerViewWithHeaderAndFooterAdapter;

public class CommentTreeListAdapter extends RecyclerViewWithHeaderAndFooterAdapter<CommentItem> {

    private ICommentTreeItemClickListener itemClickListener;
    /**
     * Its height sets the size of the empty-list hint row.
     */
    private ViewGroup parentView;
    /**
     * Passed to every comment and reply row when it is bound.
     */
    private String videoOwnerId;

    /**
     * When false and items is empty, getFooterCount reports no footers.
     */
    private boolean emptyEnabled = true;

    public interface IRecyclerViewAdapterCallback {
        /**
         * header添加到列表
         */
        public void onHeaderViewAttachedToWindow(final int position);

        /**
         * header从列表移除
         */
        public void onHeaderViewDetachedFromWindow(final int position);
    }

    private IRecyclerViewAdapterCallback headerCallback;

    public CommentTreeListAdapter(ViewGroup parent, ICommentTreeItemClickListener itemClickListener) {
        super();
        this.itemClickListener = itemClickListener;
        this.parentView = parent;
    }

    public void setVideoOwnerId(String videoOwnerId) {
        this.videoOwnerId = videoOwnerId;
    }
    @Override
    protected int getBaseItemViewType(int position) {
        // A null item yields -1, which matches no case in onCreateItemViewHolder.
        if (items.get(position) != null) {
            return items.get(position).getCommentType();
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type outside 0–4.
        RecyclerView.ViewHolder viewHolder = null;
        // 0: comment, 1: reply, 2/3: more/close, 4: list bottom
        switch (viewType) {
            case 0:
                viewHolder = new CommentItemViewHolder(new UGCCommentItemView(parent.getContext()));
                break;
            case 1:
                viewHolder = new CommentReplyViewHolder(new UGCCommentReplyItemView(parent.getContext()));
                break;
            case 2:
            case 3:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_video_comment_more_close_layout, parent,false);
                viewHolder = new CommentMoreCloseViewHolder(v);
                break;
            case 4:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_video_comment_bottom_layout, parent,false);
                viewHolder = new CommentBottomViewHolder(v1);
        }
        return viewHolder;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CommentItemViewHolder) {
            CommentItem preCommentItem = null;
            CommentItem nextCommentItem = null;

            // Neighbour types go to the row view, with -1 at either end of the list. For example,
            // with 3 items at position 2 the previous type is read from items[1] and the next is
            // -1.
            if (position >= 1) {
                preCommentItem = items.get(position - 1);
            }
            if (position < items.size() - 1) {
                nextCommentItem = items.get(position + 1);
            }

            ((CommentItemViewHolder)holder).itemView.renderView(items.get(position), position, videoOwnerId, itemClickListener,
                    preCommentItem == null ? -1 : preCommentItem.getCommentType(), nextCommentItem == null ? -1 : nextCommentItem.getCommentType());

        } else if (holder instanceof CommentReplyViewHolder) {

            CommentItem preCommentItem = null;
            CommentItem nextCommentItem = null;

            if (position >= 1) {
                preCommentItem = items.get(position - 1);
            }
            if (position < items.size() - 1) {
                nextCommentItem = items.get(position + 1);
            }

            ((CommentReplyViewHolder)holder).replyView.renderView((ReplyItem) items.get(position), position, videoOwnerId, itemClickListener,
                    preCommentItem == null ? -1 : preCommentItem.getCommentType(), nextCommentItem == null ? -1 : nextCommentItem.getCommentType());


        }  else if (holder instanceof CommentBottomViewHolder) {

            CommentBottomViewHolder v = (CommentBottomViewHolder)holder;
            TextView tx = v.hintText;
            ImageView icon = v.iconView;
            Resources resources = tx.getContext().getResources();
            // The bottom row sits at index 0 only when it is the sole item, meaning there are no
            // comments. Its height becomes the parent height divided by 1.4; for example, a 1400
            // px parent gives a 1000 px row.
            if (position == 0) {
                // empty list: the hint takes most of the list's height
                int h = (int)(parentView.getHeight() / 1.4f);
                ViewGroup p = (ViewGroup) tx.getParent();
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                p.setLayoutParams(params);

                tx.setText(resources.getString(com.calbenor.base.R.string.comment_empty));
                icon.setVisibility(View.VISIBLE);
            } else {
                // restore the height the row had before the empty hint enlarged it
                View p = (View) tx.getParent();
                ViewGroup.LayoutParams params = p.getLayoutParams();
                // Holders are recycled, so a row enlarged for the empty hint would keep that
                // height without this reset.
                if (params.height != v.defaultHeight) {
                    params.height = v.defaultHeight;
                    p.setLayoutParams(params);
                }
                tx.setText(resources.getString(com.calbenor.base.R.string.comment_no_more_comment));
                icon.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof CommentMoreCloseViewHolder) {
            CommentMoreCloseViewHolder v = (CommentMoreCloseViewHolder)holder;
            TextView tx = v.moreCloseText;
            Resources resources = tx.getContext().getResources();
            // Type 2 shows the "more" text. Every other type reaching this holder (only 3 maps
            // here) shows "close".
            if (items.get(position).getCommentType() == 2) {
                tx.setText(resources.getText(com.calbenor.base.R.string.ugc_comment_more));
            } else {
                tx.setText(resources.getText(com.calbenor.base.R.string.ugc_comment_close));
            }
            // The listener is replaced on each bind. It keeps the position from bind time and
            // reads the item at that index when clicked.
            v.moreCloseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClickListener(position, items.get(position));
                    }
                }
            });
        }
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only header rows are reported, and only when a header callback has been set.
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) && headerCallback != null) {
            headerCallback.onHeaderViewAttachedToWindow(position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) && headerCallback != null) {
            headerCallback.onHeaderViewDetachedFromWindow(position);
        }
    }

    @Override
    public int getFooterCount() {
        if (!emptyEnabled && items.size() == 0) {
            return 0;
        }
        return footerViews.size();
    }

    /**
     * Sums the current heights of all header views. Views not yet laid out add 0.
     */
    public int getTotalHeight() {
        int headerCount = headerViews.size();
        int totalHeight = 0;
        for (int i=0;i<headerCount;i++) {
            View v = headerViews.valueAt(i);
            totalHeight += v.getHeight();
        }
        return totalHeight;
    }

    /**
     * Indexes at or past the header count return 0.
     */
    public int getItemHeight(int index) {
        int headerCount = headerViews.size();
        if (index >= headerCount) {
            return 0;
        } else {
            return headerViews.valueAt(index).getHeight();
        }
    }

    public void notifyDataItemChanged(int pos) {
        // Turns a data index into an adapter position by skipping the headers. For example, data
        // index 2 with one header refreshes adapter position 3.
        notifyItemChanged(pos + getHeaderCount());
    }

    private class CommentItemViewHolder extends RecyclerView.ViewHolder {
        UGCCommentItemView itemView;
        CommentItemViewHolder(View v) {
            super(v);
            itemView = (UGCCommentItemView)v;
        }
    }

    private class CommentReplyViewHolder extends RecyclerView.ViewHolder {
        UGCCommentReplyItemView replyView;
        CommentReplyViewHolder(View v) {
            super(v);
            replyView = (UGCCommentReplyItemView)v;
        }
    }

    private class CommentMoreCloseViewHolder extends RecyclerView.ViewHolder {
        TextView moreCloseText;
        CommentMoreCloseViewHolder(View v) {
            super(v);
            moreCloseText = v.findViewById(R.id.comment_more_close);
        }
    }

    private class CommentBottomViewHolder extends RecyclerView.ViewHolder {
        TextView hintText;
        ImageView iconView;
        /**
         * The height from the inflated layout's params. It is restored whenever the row is reused
         * for the "no more comments" hint.
         */
        int defaultHeight;

        CommentBottomViewHolder(View v) {
            super(v);
            hintText = v.findViewById(R.id.comment_bottom_hint);
            iconView = v.findViewById(R.id.comment_bottom_icon);
            defaultHeight = ((View) hintText.getParent()).getLayoutParams().height;
        }
    }

}
