/*
 * Renders each search banner as one page: createView inflates a page from a layout, and bindView
 * fetches that banner's cover URL with Glide as a bitmap into the page's image view, showing a
 * solid color placeholder while it loads.
 */
package com.calbenor.android.ui.ugc.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ali.android.record.bean.activity.BannerPos;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.ui.widgets.banner.BannerBaseAdapter;

public class SearchBannerAdapter extends BannerBaseAdapter<BannerPos.Banner> {
    public SearchBannerAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(int position, ViewGroup container) {
        // Passing false for attachToRoot returns the inflated page itself, with the container used
        // only to resolve its layout params.
        return LayoutInflater.from(context).inflate(R.layout.item_search_banner_layout, container, false);
    }

    @Override
    protected void bindView(View v, BannerPos.Banner banner, int position) {
        ImageView bannerImageView = v.findViewById(R.id.iv_dis_banner);
        // For a null banner nothing is loaded and the image view keeps whatever it already shows.
        if (banner != null) {
            Glide
                    .with(bannerImageView)
                    .asBitmap()
                    .load(banner.getCoverUrl())
                    .apply(RequestOptions.placeholderOf(new ColorDrawable(ContextCompat.getColor(context,
                            com.calbenor.base.R.color.otherColorSecondary))))
                    .into(bannerImageView);
        }
    }
}
