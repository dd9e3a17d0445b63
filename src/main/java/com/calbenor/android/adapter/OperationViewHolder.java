/*
 * Binds a feed item's OperationDetail into a card that reuses the video card's views, loading the
 * cover and a circle-cropped avatar with Glide, and sends a tap to the item's link. The Activity
 * passed in serves both as the Glide scope and as the context the Router opens the link from.
 */
package com.calbenor.android.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.OperationDetail;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.base.util.StringUtils;

/**
 * An operation card in the feed (OPERATION_FEED): its image, title, avatar and like count in the
 * video card's layout. A tap opens its link through the Router.
 */
public class OperationViewHolder extends ItemHolder<Model> {
    private final Activity activity;
    private final ImageView coverImage;
    private final ImageView avatarImage;
    private final TextView titleText;
    private final TextView likeCountText;

    public OperationViewHolder(Activity activity, View itemView) {
        super(itemView);
        this.activity = activity;
        coverImage = itemView.findViewById(R.id.iv_video_cover);
        avatarImage = itemView.findViewById(R.id.iv_author_cover);
        titleText = itemView.findViewById(R.id.tv_video_title);
        likeCountText = itemView.findViewById(R.id.tv_video_like);
        // The play icon of the shared layout is hidden on operation cards.
        itemView.findViewById(R.id.iv_video_play).setVisibility(View.GONE);
    }

    @Override
    public void bind(Model model, int position) {
        OperationDetail detail = model != null ? model.getOperationDetail() : null;
        if (detail == null) {
            // Without a detail the holder is left unchanged and keeps whatever a previous bind
            // showed.
            return;
        }
        titleText.setText(StringUtils.nullToEmpty(detail.title));
        likeCountText.setText(String.valueOf(detail.likeCount));
        Glide.with(activity).load(detail.imageUrl).into(coverImage);
        Glide.with(activity).load(detail.avatarUrl)
                .apply(RequestOptions.placeholderOf(R.drawable.ugc_user_default_avatar).circleCrop())
                .into(avatarImage);
        // The listener is replaced on every bind so it always holds this item's detail; a null or
        // empty link makes the tap do nothing.
        itemView.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(detail.link)) {
                Router.routeWithQuery(activity, Uri.parse(detail.link));
            }
        });
    }
}
