/*
 * Turns a list of emoji strings into RecyclerView items, each a centred black TextView, and sends
 * a tap on an item to an EmojiViewManager.IEmojiListener with the item's position and string. The
 * owner creates the adapter with a starting list and sets the listener. It then swaps in a new
 * list through setEmojis, which redraws every item.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbenor.base.util.ActivityUtils;

import java.util.List;

class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
    /**
     * Held by reference, not copied, and replaced as a whole by setEmojis.
     */
    private List<String> emojis;
    private Context context;
    private EmojiViewManager.IEmojiListener itemClickListener;

    EmojiAdapter(Context context, List<String> emojis) {
        this.context = context;
        this.emojis = emojis;
    }

    public void setItemClickListener(EmojiViewManager.IEmojiListener listener) {
        itemClickListener = listener;
    }

    public String getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EmojiViewHolder(createItemView());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(EmojiViewHolder holder, int position) {
        final String item = getItem(position);
        holder.label.setText(item);
        // Each bind attaches a fresh click listener, so a recycled view reports the position and
        // string from its latest bind; with no listener set, the tap is ignored.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) itemClickListener.onItemClickListen(position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    void setEmojis(List<String> emojis) {
        this.emojis = emojis;
        // The adapter tracks no finer change, so every item is rebound against the new list.
        notifyDataSetChanged();
    }

    private TextView createItemView() {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityUtils.toPx(9.0F, context));
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        // The margin is set on the params object the label already holds, so it still takes effect
        // when the item is laid out.
        params.bottomMargin = ActivityUtils.toPx(7.0F, context);
        return label;
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public EmojiViewHolder(TextView itemView) {
            super(itemView);
            label = itemView;
        }
    }
}
