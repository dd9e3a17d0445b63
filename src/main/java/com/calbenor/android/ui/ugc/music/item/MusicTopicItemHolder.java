/*
 * Binds one cell of the music topic grid. Each bind looks up the child views and forces the cell
 * height. It then shows a tinted rank badge for the first three positions, starts a Glide cover
 * load and registers an exposure callback. The pending cover request is kept in a field so that
 * onUnbind can cancel it, and both Glide callbacks clear that field when the load ends. Clicking
 * the cell logs the click and opens the music detail view, but only when the model is found in the
 * cached page for its music id. Badge drawables are cached per rank, so later binds reuse them.
 */
package com.calbenor.android.ui.ugc.music.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.card.BasePresenter;
import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.widgets.PlayButtonDrawable;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;

import java.util.List;

/**
 * Description: 音乐详情单个 Item Holder
 */

public class MusicTopicItemHolder extends BasePresenter {

    private TextView rankView;
    private ImageView coverView;
    private ImageView tagView;
    /**
     * Computed once in the constructor; the same params object is applied to the root view on
     * every bind.
     */
    private ViewGroup.LayoutParams itemLayoutParams;
    private ViewGroup cornerLayout;
    private Target<Bitmap> coverRequest;
    private GradientDrawable placeholderDrawable;
    /**
     * Created on first use and keyed by zero-based rank 0 to 2; other positions never get an
     * entry.
     */
    private SparseArray<Drawable> rankBadgeCache;

    /**
     * Sizes a three-column cell with two 1dp gaps. For example, a 1080px screen with 3px spacing
     * gives (1080 - 6) / 3 = 358px width, and 358 / 0.74375 truncates to 481px height.
     */
    public MusicTopicItemHolder() {
        int spacing = ScreenUtils.dpToPx(1);
        int screenWidth = ScreenUtils.getScreenWidth();
        int itemWidth = (screenWidth - spacing * 2) / 3;
        int itemHeight = (int) (itemWidth / 0.74375f);
        itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);

        // One drawable instance is shared by every load from this holder and is recoloured on each
        // bind before it is passed to Glide.
        placeholderDrawable = new PlayButtonDrawable();
    }

    @Override
    protected void onBind(Model model) {
        // The views must be looked up first, because bindContent dereferences cornerLayout,
        // rankView, tagView and coverView.
        bindViews();
        bindContent();
        bindExposure();
    }

    private void bindViews() {
        tagView = getView().findViewById(R.id.iv_video_tag);
        rankView = getView().findViewById(R.id.tv_video_rank);
        coverView = getView().findViewById(R.id.iv_video_cover);
        cornerLayout = getView().findViewById(R.id.fl_corner_layout);

        getView().setLayoutParams(itemLayoutParams);
    }

    private void bindContent() {
        // Without a model or video detail, the corner visibility, the click listener and the cover
        // are all left as they were.
        if (model == null || model.getVideoDetail() == null) {
            return;
        }
        int position = model.getPosition();
        // Positions 0, 1 and 2 show a badge, and the number shown is one-based; position 0
        // displays "1".
        if (model.getPosition() < 3) {
            Drawable drawable = getRankBadge(position);
            cornerLayout.setVisibility(View.VISIBLE);
            rankView.setText(String.valueOf(position + 1));
            tagView.setImageDrawable(drawable);
        } else {
            cornerLayout.setVisibility(View.GONE);
        }
        ViewUtils.setChildClickListener(getView(), R.id.rl_root, MusicTopicItemHolder.this::onRootClick);

        ImageCoverDetail coverDetail = model.getVideoDetail().imageCover;
        if (coverDetail != null && coverDetail.url != null) {
            // The placeholder colour depends only on the position, so a cell shows its colour
            // until the bitmap arrives, and also if the load fails.
            int coverResId = UgcUtils.getCoverColor(position);
            int coverColor = AppHolder.getResources().getColor(coverResId);
            placeholderDrawable.setColor(coverColor);
            coverRequest = Glide.with(coverView).asBitmap()
                    .load(coverDetail.url)
                    .transition(ImageLoader.getDefaultOptions())
                    .apply(new RequestOptions()
                            .placeholder(placeholderDrawable)
                            .error(placeholderDrawable))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Clearing the field on completion means onUnbind only ever has an
                            // unfinished request to cancel; returning false lets Glide apply its
                            // error drawable as usual.
                            coverRequest = null;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            coverRequest = null;
                            // The callback runs asynchronously, so the holder's current model is
                            // re-read and null-checked at that point.
                            if (MusicTopicItemHolder.this.model != null) {
                                MusicTopicItemHolder.this.model.getExposeInfo().setResLoaded(true);
                            }
                            return false;
                        }
                    })
                    .into(coverView);
        }
    }

    private void onRootClick(View view) {
        onItemClick(model);
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        // Cancels any cover load still in flight so it cannot land in a view that has been
        // rebound.
        ImageLoader.cancel(coverRequest);
        coverRequest = null;
    }

    /**
     * The click is logged before the checks below, so it is recorded even when navigation is
     * abandoned for a missing music id, page or index.
     */
    private void onItemClick(Model item) {
        if (item == null) {
            return;
        }
        logClick(item);
        String musicId = item.getCustomInfo() != null ? item.getCustomInfo().musicId : null;
        if (TextUtils.isEmpty(musicId)) {
            return;
        }
        // The value 6 is also passed to openDetailForMusic below, so the two calls must use the
        // same value.
        PagedListPage page = PageCacheManager.getInstance().getPage(6, null, null, musicId);
        if (page == null) {
            return;
        }
        List<Model> models = page.getItems();
        if (models == null || models.isEmpty()) {
            return;
        }
        // The index is found with indexOf, which depends on Model equality; -1 ends the click
        // without navigating.
        int index = models.indexOf(item);
        if (index < 0) {
            return;
        }

        UgcUtils.preloadModel(item);
        Navigation.openDetailForMusic(getView().getContext(), 6, index, musicId);
    }

    /**
     * With a multiply of 0xFF000000, a LightingColorFilter zeroes every RGB channel and then adds
     * the given colour, so the icon becomes a solid colour that keeps its own alpha. Ranks 0 to 2
     * each get their own colour, and any other index returns null and caches nothing.
     */
    private Drawable getRankBadge(int index) {
        if (rankBadgeCache != null && rankBadgeCache.get(index) != null) {
            return rankBadgeCache.get(index);
        }
        LightingColorFilter colorFilter = null;
        if (index == 0) {
            colorFilter = new LightingColorFilter(0xFF000000, 0xFFFBBC0F);
        } else if (index == 1) {
            colorFilter = new LightingColorFilter(0xFF000000, 0xFFBABABA);
        } else if (index == 2) {
            colorFilter = new LightingColorFilter(0xFF000000, 0xFFDBB58B);
        }
        Drawable drawable = null;
        if (colorFilter != null) {
            // Each rank decodes its own copy of the icon bitmap, so the three filters never share
            // one drawable.
            Bitmap bitmap = BitmapFactory.decodeResource(AppHolder.getResources(), R.drawable.music_topic_tag_icon);
            drawable = new BitmapDrawable(bitmap);
            drawable.setColorFilter(colorFilter);
            if (rankBadgeCache == null) {
                rankBadgeCache = new SparseArray<>();
            }
            rankBadgeCache.put(index, drawable);
        }
        return drawable;
    }

    private void bindExposure() {
        if (model == null) {
            return;
        }
        // The listener reads the holder's model when exposure fires, not the model from the moment
        // it was registered.
        model.getExposeInfo().exposeListener = MusicTopicItemHolder.this::onExposed;
    }

    private void onExposed() {
        if (model == null) {
            return;
        }
        logExposure(model);
    }

    /**
     * Builds the same element, area and parameters as logClick, but sends them as an exposure
     * event.
     */
    private void logExposure(Model item) {
        if (item == null) {
            return;
        }
        ExposureLogInfo logInfo = new ExposureLogInfo();
        logInfo.setElement("video");
        logInfo.setArea("content");

        CustomInfo customInfo = item.getCustomInfo();
        if (customInfo != null && !TextUtils.isEmpty(customInfo.musicId)) {
            logInfo.addParam("music_id", customInfo.musicId);
        }
        VideoDetail detail = item.getVideoDetail();
        if (detail != null) {
            logInfo.addParam("video_id", detail.id);
        }
        LogDispatcher.logExposure(logInfo);
    }

    /**
     * There is no null check on item here; the only caller, onItemClick, has already returned on
     * null.
     */
    private void logClick(Model item) {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setElement("video");
        logInfo.setArea("content");
        CustomInfo customInfo = item.getCustomInfo();
        if (customInfo != null && !TextUtils.isEmpty(customInfo.musicId)) {
            logInfo.addParam("music_id", customInfo.musicId);
        }
        VideoDetail detail = item.getVideoDetail();
        if (detail != null) {
            logInfo.addParam("video_id", detail.id);
        }
        LogDispatcher.logClick(logInfo);
    }
}
