/*
 * Binds one cell of the current user's own video list. onBind stores the root view, sizes it,
 * loads the cover, fills in the title and counts, and attaches a click handler. A click preloads
 * the model, finds its index in the cached page for the current uid, and opens the user's detail
 * view at that index. onUnbind cancels a pending cover load, and refreshDetailView rebinds only
 * the text.
 */
package com.calbenor.android.ui.ugc.personal;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.detail.VideoDetailBaseFragment;
import com.calbenor.android.ui.widgets.PlayButtonDrawable;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;

/**
 * Description: 个人作品 - 我的视频 - 单个item布局
 */

public class PersonalVideoHolder extends VideoDetailBaseFragment {

    private View rootView;
    private Target<Bitmap> coverRequest;

    @Override
    protected void onBind(Model model) {
        // Must be assigned first, because setupLayout, bindCover, bindText and the click handler
        // all read rootView.
        rootView = getView();
        setupLayout();
        bindCover();
        bindText();
        ViewUtils.setChildClickListener(rootView, R.id.rl_root, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uid = UserManager.getCurrentUid();

                // The preload runs before the index lookup, so it happens even when the click ends
                // without navigating.
                UgcUtils.preloadModel(model);

                PagedListPage page = PageCacheManager.getInstance().getPage(2, uid, null, null);
                // A missing page, missing items or a model that is not in the list all give -1,
                // which ends the click.
                int index = page == null || page.getItems() == null ? -1 : page.getItems().indexOf(model);
                if (index < 0) {
                    return;
                }
                Navigation.openDetailForUser(rootView.getContext(), 2, index, uid);
                // Logged only after navigation has been started, so clicks that end early are not
                // recorded.
                logClick();
            }
        });
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        ImageLoader.cancel(coverRequest);
        coverRequest = null;
    }


    private void logClick() {
        if (getModel() == null || getModel().getVideoDetail() == null) {
            return;
        }
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setElement("myvideo");
        logInfo.setArea("content");
        logInfo.addParam("video_id", getModel().getVideoDetail().getId());
        logInfo.addParam("video_title", getModel().getVideoDetail().getTitle());
        // The feed position comes from the exposure info, not from getModel().getPosition(), which
        // bindCover uses for the colour.
        logInfo.addParam("feed_pos", String.valueOf(getModel().getExposeInfo().getPosition()));
        LogDispatcher.logClick(logInfo);
    }

    private void bindText() {
        if (getModel() == null || getModel().getVideoDetail() == null) {
            return;
        }
        ViewUtils.setChildText(rootView, R.id.tv_video_title, getModel().getVideoDetail().getTitle());
        // The counts are turned into strings by concatenation, so they show as raw numbers with no
        // formatting.
        ViewUtils.setChildText(rootView, R.id.tv_video_views, getModel().getVideoDetail().getVvCount() + "");
        ViewUtils.setChildText(rootView, R.id.tv_video_like, getModel().getVideoDetail().getLikeCount() + "");
    }

    private void bindCover() {
        if (getModel() == null) {
            return;
        }

        ImageView coverImage = rootView.findViewById(R.id.iv_video_cover);

        // 初始化占位图
        GradientDrawable d = new PlayButtonDrawable();
        // The 3dp radius rounds the placeholder, which is also used as the error image.
        d.setCornerRadius(ScreenUtils.dpToPx(3));
        int coverColor = rootView.getContext().getResources().getColor(UgcUtils.getCoverColor(getModel().getPosition()));
        d.setColor(coverColor);

        // The cover load is skipped without video detail or cover, leaving only whatever the
        // ImageView already shows.
        if (getModel().getVideoDetail() != null && getModel().getVideoDetail().imageCover != null) {
            coverRequest = Glide.with(coverImage).asBitmap()
                    .load(getModel().getVideoDetail().imageCover.url)
                    .transition(ImageLoader.getDefaultOptions())
                    .apply(new RequestOptions()
                            .placeholder(d)
                            .error(d))
                    .into(coverImage);
        }

    }

    /**
     * The height is one third of the screen width while the width fills the parent; a 1080px
     * screen gives a 360px-high cell.
     */
    private void setupLayout() {
        int sw = ActivityUtils.getScreenWidth(rootView.getContext());
        int w = sw / 3;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w);
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * Only the title and counts are refreshed; the cover, layout and click handler keep their
     * current state.
     */
    @Override
    protected void refreshDetailView() {
        bindText();
    }

}
