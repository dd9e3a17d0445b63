/*
 * Shows background-music tags in a RecyclerView, each row as an icon loaded by Glide and a title,
 * and passes a tapped tag to an IMusicTabContainer. The constructor and setTags both turn a null
 * list into an empty one, so getItemCount and bindHolder can read the list without checks.
 * onCreateViewHolder and onBindViewHolder only forward to the public createHolder and bindHolder.
 */
package com.ali.android.record.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.BgMusicTag;
import com.ali.android.record.ui.fragment.IMusicTabContainer;
import com.bumptech.glide.Glide;
import com.calbenor.base.language.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class MusicTagAdapter extends RecyclerView.Adapter{

    /**
     * Never null once constructed: a null input becomes an empty list, so getItemCount then
     * returns 0.
     */
    private List<BgMusicTag> tags;
    private Context context;
    /**
     * May be null, in which case onTagClicked ignores taps.
     */
    private IMusicTabContainer container;

    public MusicTagAdapter(Context context, List<BgMusicTag> tags, IMusicTabContainer container){
        this.context = context;
        if (tags == null){
            this.tags = new ArrayList<>();
        }else {
            this.tags = tags;
        }
        this.container = container;
    }

    public void setTags(List<BgMusicTag> tags){
        this.tags = tags;
        if (tags == null){
            this.tags = new ArrayList<>();
        }
        // Redraws every row, since the whole list may have been replaced.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders are made.
        bindHolder((MusicTabHolder) holder, position);
    }

    public MusicTabHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.music_tab_item, null);
        return new MusicTabHolder(view);
    }

    public void bindHolder(MusicTabHolder holder, int position){
        // Throws IndexOutOfBoundsException if the list shrank without a notify call.
        BgMusicTag tag = tags.get(position);
        Glide.with(context)
            .asDrawable()
            .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.bg_video_music_tag_default))
            .load(tag.imgUrl)
            .into(holder.icon);
        // The language is read on each bind, so a language change shows only after rows are bound
        // again.
        if (LanguageManager.getInstance().isArabic()) {
            holder.title.setText(tag.arabicName);
        } else {
            holder.title.setText(tag.name);
        }
        // The lambda captures this row's tag, and each bind sets a new listener, so a recycled
        // holder never reports its previous tag.
        holder.tabView.setOnClickListener(view -> onTagClicked(tag, view));
    }

    private void onTagClicked(BgMusicTag tag, View view) {
        if(container != null){
            container.onMusicClassShowEvent(tag);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    class MusicTabHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        View tabView;

        public MusicTabHolder(View view){
            super(view);
            icon = view.findViewById(R.id.tab_ic);
            title = view.findViewById(R.id.tab_title);
            tabView = view.findViewById(R.id.music_tab_item);
        }
    }
}
