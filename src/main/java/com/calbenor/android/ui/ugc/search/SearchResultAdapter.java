/*
 * Feeds a RecyclerView of search results, where each SearchItem carries a type code and a data
 * payload that is cast by that code. onCreateItemViewHolder builds a fan author row, a hashtag row
 * or a banner group from the code, and gives any other code an empty Space. onBindItemViewHolder
 * casts the payload and hands it to the matching holder. Hashtag rows show labels, a video count
 * and up to three covers; taps log a click and open a topic or music page, and taps on covers
 * first fill a cached list page with the row's entities before opening the detail view. Banner
 * rows drive an auto-scrolling pager whose clicks route by the banner's jump URL.
 */
package com.calbenor.android.ui.ugc.search;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.page.MusicPageController;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.entity.hashtag.HashTagItem;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.topic.videolist.TopicVideoList;
import com.calbenor.android.ui.widgets.PlayButtonDrawable;
import com.calbenor.android.ui.widgets.banner.BannerView;
import com.calbenor.android.ui.widgets.banner.BannerViewIndicator;
import com.calbenor.android.ui.widgets.item.UGCFanAuthorItem;
import com.calbenor.android.ui.widgets.recycleview.adapter.RecyclerViewWithHeaderAndFooterAdapter;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.language.widget.TextView;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果list的adapter
 */
public class SearchResultAdapter extends RecyclerViewWithHeaderAndFooterAdapter<SearchItem> {


    /**
     * getBaseItemViewType returns SearchItem.type unchanged, so these codes are the values stored
     * in the items themselves.
     */
    private static final int TYPE_FAN_AUTHOR = -1;

    private static final int TYPE_HASH_TAG = -2;

    private static final int TYPE_BANNER = -3;

    /**
     * The scene and refer are passed to every fan author row when it renders.
     */
    private String scene;
    private String refer;

    /**
     * Both values are stored as given, with no null check, and every fan author row receives them
     * at bind time.
     */
    public SearchResultAdapter(String scene, String refer) {
        this.scene = scene;
        this.refer = refer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int type) {
        // A fan author row is a view built in code; the other two types inflate layouts with
        // attachToRoot false so that RecyclerView can attach them itself.
        if (type == TYPE_FAN_AUTHOR) {
            return new FanAuthorHolder(new UGCFanAuthorItem(parent.getContext()));
        }else if (type == TYPE_HASH_TAG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.alibaba.vaka.video.R.layout.item_search_hashtag, parent, false);
            return new HashTagHolder(view);
        } else if (type == TYPE_BANNER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.alibaba.vaka.video.R.layout.item_search_banner_group_layout, parent, false);
            return new BannerHolder(view);
        }

        // An unknown type gets an empty Space, and onBindItemViewHolder has no branch for it, so
        // that row stays blank.
        return new SimpleViewHolder(new Space(parent.getContext()));
    }

    /**
     * Sizes its pager once when the holder is created; bind then fills the same adapter and
     * indicator every time the holder is reused.
     */
    private class BannerHolder extends RecyclerView.ViewHolder {
        private BannerView bannerView;

        private SearchBannerAdapter bannerAdapter;

        private BannerViewIndicator bannerIndicator;

        private ViewPager viewPager;

        public BannerHolder(View itemView) {
            super(itemView);
            bannerView = itemView.findViewById(com.alibaba.vaka.video.R.id.discover_banner);
            viewPager = itemView.findViewById(com.alibaba.vaka.video.R.id.viewPager);
            bannerIndicator = itemView.findViewById(com.alibaba.vaka.video.R.id.indicator);
            // The cast holds only while the pager's parent in the banner layout is a FrameLayout;
            // any other parent throws ClassCastException here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
            // The height comes from the screen width minus a 15dp margin on each side, times
            // 0.273. At 1080px wide and 3x density, w = 1080 - 90 = 990 and h = 270.27, so the
            // height is 270px, while the width is set to the full 1080.
            final double w = ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(15) * 2;
            final double h = (w * 0.273);
            params.width = ScreenUtils.getDefaultWidth();
            params.height = (int) h;
            viewPager.setLayoutParams(params);
            // One banner adapter per holder, created here and refilled on each bind rather than
            // rebuilt.
            bannerAdapter = new SearchBannerAdapter(itemView.getContext());
            bannerView.setAdapter(bannerAdapter);
        }

        public void bind(BannerPos bannerPos) {
            // A null or empty banner list returns before any view is touched, so a recycled holder
            // keeps whatever it showed before.
            if (bannerPos == null || FP.empty(bannerPos.getBannerList())) {
                return;
            }
            // count is final so the page listener can capture it; the empty check above keeps it
            // above zero, so the modulo below never divides by zero.
            final int count = bannerPos.getBannerList().size();
            bannerAdapter.setItems(bannerPos.getBannerList());
            bannerIndicator.setCount(count);
            bannerView.resetCurrentPosition(count);
            bannerView.startAutoScroll();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // 循环轮播，取模得到真实位置
                    int pos = position % count;
                    // With 4 banners, adapter position 9 gives 9 % 4 = 1, so the second indicator
                    // dot is lit.
                    bannerIndicator.setPosition(pos);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Page taps go to onBannerClick with the tapped index and banner.
            bannerAdapter.setOnPageClickedListener((position, banner) -> onBannerClick(position, banner));
        }

        /**
         * Logs the click with a fixed bannerpos_id of 6, then routes to the banner's jump URL.
         */
        private void onBannerClick(int position, BannerPos.Banner banner) {
            final ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setClickPage("operation");
            clickLogInfo.setClickElement("hashtag");
            clickLogInfo.setFrom("discover");
            clickLogInfo.putExtra("banner_id", String.valueOf(banner.getId()));
            clickLogInfo.putExtra("bannerpos_id", String.valueOf(6));
            LogDispatcher.logClick(clickLogInfo);

            Uri uri = Uri.parse(banner.getJumpUrl());
            // The music source is set only for links that match the music URI pattern, and it is
            // set before routing takes place.
            if (IUriMather.VAKA_MUSIC.match(uri)) {
                MusicLogInfo.setSource("bgm_activity");
            }
            // Routing uses the application context rather than the item view's context.
            Router.routeWithQuery(AppHolder.getContext(), uri);
        }
    }

    /**
     * The fan author branch casts the holder without an instanceof check. It relies on
     * getBaseItemViewType having reported the same type when the holder was created; otherwise it
     * throws ClassCastException. The other two branches skip a holder that does not match.
     */
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder vh, int position) {
        // With no items nothing is bound, and the view keeps its earlier content.
        if (FP.empty(items)) {
            return;
        }
        SearchItem item = items.get(position);
        int type = item.type;
        if (TYPE_FAN_AUTHOR == type) {
            UGCFollow data = (UGCFollow) item.data;
            FanAuthorHolder holder = (FanAuthorHolder) vh;
            // The adapter position is passed along with the scene and refer stored at
            // construction.
            holder.authorItem.renderView(data, position, scene, refer);
        } else if (TYPE_HASH_TAG == type) {
            HashTagItem data = (HashTagItem) item.data;
            if (vh instanceof HashTagHolder) {
                ((HashTagHolder) vh).bind(data);
            }
        } else if (TYPE_BANNER == type) {
            BannerPos data = (BannerPos) item.data;
            if (vh instanceof BannerHolder) {
                ((BannerHolder) vh).bind(data);
            }
        }
    }

    @Override
    protected int getBaseItemViewType(int position) {
        // Any type other than the three codes yields a blank Space row.
        return items.get(position).type;
    }

    /**
     * The item view is the UGCFanAuthorItem itself, so the constructor only casts it back for
     * later binding.
     */
    private static class FanAuthorHolder extends RecyclerView.ViewHolder {

        public UGCFanAuthorItem authorItem;

        public FanAuthorHolder(View itemView) {
            super(itemView);
            authorItem = (UGCFanAuthorItem) itemView;
        }
    }

    /**
     * Caches every child view once. The label color and the 15dp radius are also resolved here, so
     * bind does not look them up on each row.
     */
    private static class HashTagHolder extends RecyclerView.ViewHolder {

        private LinearLayout hashTagLayout;

        private ImageView hotIcon;

        private TextView newLabel;

        private TextView hashTagText;

        private TextView countText;

        private ImageView cover1;

        private ImageView cover2;

        private ImageView cover3;

        private ImageView[] coverViews;

        private ImageView typeIcon;

        private int tagColor;

        private int tagRadius;

        public HashTagHolder(View itemView) {
            super(itemView);
            hashTagLayout = itemView.findViewById(com.alibaba.vaka.video.R.id.ll_hash_tag);
            hotIcon = itemView.findViewById(com.alibaba.vaka.video.R.id.iv_hot);
            newLabel = itemView.findViewById(com.alibaba.vaka.video.R.id.tv_new);
            hashTagText = itemView.findViewById(com.alibaba.vaka.video.R.id.tv_hash_tag);
            countText = itemView.findViewById(com.alibaba.vaka.video.R.id.tv_count);
            cover1 = itemView.findViewById(com.alibaba.vaka.video.R.id.iv_cover_1);
            cover2 = itemView.findViewById(com.alibaba.vaka.video.R.id.iv_cover_2);
            cover3 = itemView.findViewById(com.alibaba.vaka.video.R.id.iv_cover_3);
            // The array order fixes each slot's role: index 0 opens the tag page, and indices 1
            // and 2 open the detail view at that index.
            coverViews = new ImageView[]{cover1, cover2, cover3};
            typeIcon = itemView.findViewById(com.alibaba.vaka.video.R.id.iv_type);
            tagColor = ContextCompat.getColor(itemView.getContext(), com.vaka.message.R.color.app_red);
            tagRadius = ScreenUtils.dpToPx(15);
        }

        /**
         * 绑定数据：标签行，以及最多3个封面（第一个进入标签页，其余进入视频详情），并上报曝光
         */
        public void bind(HashTagItem item) {
            if (item == null) {
                return;
            }
            // The hot icon takes precedence over a text tag, and with neither both are hidden.
            // Every branch sets both visibilities because a recycled holder may still show the
            // previous row's label.
            if (item.isHotTAG()) {
                hotIcon.setVisibility(View.VISIBLE);
                newLabel.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(item.tag)) {
                hotIcon.setVisibility(View.GONE);
                newLabel.setVisibility(View.VISIBLE);
                newLabel.setText(item.tag);
                // A fresh rounded background is built on each bind in which a text tag is shown.
                newLabel.setBackground(DrawableUtil.createRoundRect(tagColor, tagRadius));
            } else {
                hotIcon.setVisibility(View.GONE);
                newLabel.setVisibility(View.GONE);
            }

            if (item.isMusicTag()) {
                typeIcon.setImageResource(com.alibaba.vaka.video.R.drawable.iv_music_tag);
            } else {
                typeIcon.setImageResource(com.alibaba.vaka.video.R.drawable.ic_search_hashtag_topic);
            }
            hashTagText.setText(item.getHashTagWithoutSign());

            // The count background is rebuilt on every bind from the app context's color with a
            // 25dp corner.
            int countBg = ContextCompat.getColor(AppHolder.getContext(), com.calbenor.base.R.color.black_05_p);
            int corner = ScreenUtils.dpToPx(25);
            countText.setBackground(DrawableUtil.createRoundRect(countBg, corner));
            countText.setText(StringUtils.formatCount(item.totalVideoSize));

            List<Entity> entities = item.entities;
            // A non-empty list goes to loadCovers, which clears the slots it leaves unused; an
            // empty or null list clears all three slots starting at index 0.
            if (!FP.empty(entities)) {
                loadCovers(item);
            } else {
                clearCovers(0);
            }
            // Enlarges countText's touch area by 10dp on three sides and 26dp on the fourth.
            ViewUtils.expandTouchArea(countText, ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(10),
                    ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(26));
            // The row listener is replaced on each bind, so it always captures the item currently
            // bound.
            hashTagLayout.setOnClickListener(view -> onTagRowClick(item, view));


            // The row exposure is logged on every bind, so scrolling a row back into view logs it
            // again.
            ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
            exposureLogInfo.setPage("operation");
            exposureLogInfo.setElement("hashtag_list");
            exposureLogInfo.putExtra("hashtag_id", item.id);
            exposureLogInfo.putExtra("hashtag_name", item.title);
            LogDispatcher.logExposure(exposureLogInfo);
        }

        /**
         * Same navigation as onTagClick, but the click log carries only the hashtag id and not its
         * name.
         */
        private void onTagRowClick(HashTagItem item, View view) {
            if (item == null) {
                return;
            }
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setClickPage("operation");
            clickLogInfo.setClickElement("hashtag");
            final String hashtagId = item.id;
            clickLogInfo.putExtra("hashtag_id", hashtagId);
            LogDispatcher.logClick(clickLogInfo);

            final Bundle bundle = buildBundle(item);
            if (item.isMusicTag()) {
                MusicLogInfo.setSource("bgm_activity");
                Navigation.openMusicTopic(itemView.getContext(), bundle);
            } else {
                Navigation.openTopicFromBundle(itemView.getContext(), bundle);
            }
        }

        private void loadCovers(HashTagItem item) {
            final List<Entity> entities = item.entities;
            // At most three covers, one for each of the three image views. With fewer entities the
            // remaining views are cleared after this pass.
            final int maxCover = Math.min(entities.size(), 3);
            for (int i = 0; i < maxCover; i++) {
                final Entity entity = entities.get(i);
                // videoDetail is dereferenced directly, so each of the first three entities needs
                // one. A null imageCover passes a null model to Glide, which shows the error
                // drawable.
                final VideoDetail vd = entity.videoDetail;

                // Each slot gets its own PlayButtonDrawable, tinted by UgcUtils.getCoverColor with
                // the slot index and used as both placeholder and error image.
                final GradientDrawable playButtonDrawable = new PlayButtonDrawable();
                playButtonDrawable.setColor(ContextCompat.getColor(itemView.getContext(), UgcUtils.getCoverColor(i)));

                // The loop variable changes on each pass, so it is copied into a final local for
                // the anonymous listener.
                final int finalI = i;
                Glide.with(coverViews[i])
                        .asBitmap().load(vd.imageCover == null ? null : vd.imageCover.url)
                        .transition(ImageLoader.getDefaultOptions())
                        .apply(new RequestOptions()
                                .placeholder(playButtonDrawable)
                                .error(playButtonDrawable))
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                // Returning false lets Glide go on to set the error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                if (item == null) {
                                    return false;
                                }

                                // Slot 0 logs as an operation hashtag exposure and the other slots
                                // as hashtag_list videos. Both paths return false, so Glide still
                                // sets the bitmap, and the exposure fires again on every
                                // successful load.
                                if (finalI == 0) {
                                    ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
                                    exposureLogInfo.setPage("operation");
                                    exposureLogInfo.setElement("hashtag");
                                    exposureLogInfo.putExtra("hashtag_id", item.id);
                                    exposureLogInfo.putExtra("hashtag_name", item.title);
                                    LogDispatcher.logExposure(exposureLogInfo);
                                } else {
                                    ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
                                    exposureLogInfo.setPage("hashtag_list");
                                    exposureLogInfo.setElement("video");
                                    exposureLogInfo.putExtra("hashtag_id", item.id);
                                    exposureLogInfo.putExtra("hashtag_name", item.title);
                                    LogDispatcher.logExposure(exposureLogInfo);
                                }
                                return false;
                            }
                        })
                        .into(coverViews[i]);

                // Slot 0 opens the tag page. Slots 1 and 2 pass their own index j, which becomes
                // the detail view's starting position.
                if (i == 0) {
                    coverViews[i].setOnClickListener(view -> onTagClick(item, view));
                } else {
                    final int j = i;
                    coverViews[i].setOnClickListener(view -> onCoverClick(item, vd, j, view));
                }
            }
            // With 2 entities maxCover is 2, so only slot 2 is cleared; with 5 entities maxCover
            // is 3 and the call clears nothing.
            clearCovers(maxCover);
        }

        /**
         * Clearing through Glide cancels any pending request, so a late load cannot land in a
         * recycled slot. The drawable and click listener are removed as well, so an empty slot
         * neither shows an old cover nor opens anything.
         */
        private void clearCovers(int from) {
            for (int i = from; i < coverViews.length; i++) {
                Glide.with(coverViews[i]).clear(coverViews[i]);
                coverViews[i].setImageDrawable(null);
                coverViews[i].setOnClickListener(null);
            }
        }

        /**
         * Logs the hashtag id and name, then opens the music topic page for music tags and the
         * regular topic page otherwise, using the same bundle as a row click.
         */
        private void onTagClick(HashTagItem item, View view) {
            if (item == null) {
                return;
            }
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setClickPage("operation");
            clickLogInfo.setClickElement("hashtag");
            clickLogInfo.putExtra("hashtag_id", item.id);
            clickLogInfo.putExtra("hashtag_name", item.title);
            LogDispatcher.logClick(clickLogInfo);

            final Bundle bundle = buildBundle(item);
            if (item.isMusicTag()) {
                MusicLogInfo.setSource("bgm_activity");
                Navigation.openMusicTopic(itemView.getContext(), bundle);
            } else {
                Navigation.openTopicFromBundle(itemView.getContext(), bundle);
            }
        }

        /**
         * The order matters. The cached list page is filled first, then the tapped video is
         * preloaded, and only then is the detail view opened with an index into that list.
         */
        private void onCoverClick(HashTagItem item, VideoDetail videoDetail, int position, View view) {
            if (item == null) {
                return;
            }

            ClickLogInfo clickLogInfo = new ClickLogInfo();

            clickLogInfo.setClickPage("hashtag_list");
            clickLogInfo.setClickElement("video");
            clickLogInfo.putExtra("hashtag_id", item.id);
            clickLogInfo.putExtra("hashtag_name", item.title);
            clickLogInfo.putExtra("video_id", videoDetail.id);
            LogDispatcher.logClick(clickLogInfo);

            // 先把已有的视频列表放入缓存页，详情页从中取数据
            if (item.isMusicTag()) {
                openMusicList(item);
            } else {
                openTopicList(item);
            }
            UgcUtils.preloadVideo(videoDetail);

            if (item.isMusicTag()) {
                // position equals the cover's slot, and toModels keeps the entity order, so
                // tapping slot 2 opens the third model in the cached list.
                Navigation.openDetailForMusic(itemView.getContext(), 6, position, item.id);
            } else {
                Navigation.openDetailForHashtag(itemView.getContext(), 4, position, item.id);
            }
        }

        /**
         * Packs log info with page, hashtag id and source, plus the id itself. It returns null
         * only for a null item, which every caller has already rejected.
         */
        @Nullable
        private Bundle buildBundle(HashTagItem item) {
            if (item == null) {
                return null;
            }
            BaseLogInfo baseLogInfo = new BaseLogInfo();
            baseLogInfo.setPage("operation");
            baseLogInfo.putExtra("hashtag_id", item.id);
            baseLogInfo.putExtra("source", "discover");
            Bundle arguments = new Bundle();
            arguments.putParcelable("log_info", baseLogInfo);
            arguments.putString("id", item.id);
            return arguments;
        }

        /**
         * Gets or creates the topic page cached under the hashtag id, replaces its items with this
         * row's entities and refreshes it.
         */
        private void openTopicList(HashTagItem item) {
            TopicVideoList topicPage = PageCacheManager.getInstance().getOrCreateTopicPage(item.id);
            topicPage.replaceItems(toModels(item));
            topicPage.refresh(true);
        }

        /**
         * The music counterpart of openTopicList: the page is cached under the same hashtag id and
         * filled with the same models.
         */
        private void openMusicList(HashTagItem item) {
            MusicPageController page = PageCacheManager.getInstance().getOrCreateVideoListPage(item.id);
            page.replaceItems(toModels(item));
            page.refresh(true);
        }

        /**
         * Wraps every entity in order, not just the three shown. It is reached only from cover
         * clicks, which loadCovers wires up only when entities is non-empty.
         */
        private List<Model> toModels(HashTagItem item) {
            List<Entity> entities = item.entities;
            List<Model> models = new ArrayList<>();
            for (Entity entity : entities) {
                models.add(new Model(entity));
            }
            return models;
        }

    }

}
