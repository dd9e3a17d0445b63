/*
 * Binds one video card in a profile grid: it sizes the card to a third of the screen width and
 * loads the cover over a colored play-button placeholder. It shows the featured tag, the private
 * badge and, on the signed-in user's own videos, the view count. Tapping opens the detail pager on
 * the cached page holding the card, page 2 for USER_VIDEO cards and 3 for LIKE_VIDEO cards, then
 * logs a click, and a listener set on the model logs exposures. While loading, the holder listens
 * to VideoStateObserver so a status change for its video updates the badge. onUnbind cancels the
 * cover request and clears the exposure listener.
 */
package com.calbenor.android.ui.ugc.userinfo.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.manager.video_status.VideoStateObserver;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.detail.VideoDetailBaseFragment;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.PlayButtonDrawable;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频单卡视图， 用于个人主页
 */
public class VideoCardHolder extends VideoDetailBaseFragment implements VideoStateObserver.VideoStateListener {

    private View rootView;
    /**
     * Holds the pending Glide request. The listener clears it once the load ends either way, and
     * onUnbind cancels whatever is still pending.
     */
    private Target<Bitmap> coverTarget;

    @Override
    protected void onBind(final Model model) {
        rootView = getView();

        adjustHeight();
        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail != null) {
            loadCover(model, videoDetail);
            bindDetail();
        }

        ViewUtils.setChildClickListener(rootView, R.id.rl_root, (clicked) -> onCardClicked(model, clicked));
        // 埋点
        model.getExposeInfo().exposeListener = () -> onExposed(model);
    }

    /**
     * 点击卡片打开详情页，先保存当前Model，再上报点击
     */
    private void onCardClicked(final Model model, View clicked) {
        // uid is null when the model has no user detail, and that null then becomes the key of the
        // page lookup.
        String uid = model.getUserDetail() == null ? null : model.getUserDetail().uid;
        // Other template types, such as PERSONAL_VIDEO set by DraftVideoInjector, open nothing and
        // only log the click.
        if (model.getTemplateType().equals("USER_VIDEO")) {
            // Navigation opens only when the page is still cached and holds the model. The index
            // passed is its position in that same cached list. The click is reported either way.
            if (PageCacheManager.getInstance().getPage(2, uid, null, null) != null
                    && PageCacheManager.getInstance().getPage(2, uid, null, null).getItems().contains(model)) {
                UgcUtils.preloadModel(model);
                Navigation.openDetailForUser(rootView.getContext(), 2, PageCacheManager.getInstance().getPage(2, uid, null, null).getItems().indexOf(model), uid);
            }
        } else if (model.getTemplateType().equals("LIKE_VIDEO")) {
            CustomInfo customInfo = model.getCustomInfo();
            // LikeUserIdInjector writes likeUserId into CustomInfo, so the page is looked up by
            // the owner of the likes list rather than the video's author. Without CustomInfo the
            // author's uid is used.
            String likeUserId = customInfo == null ? uid : customInfo.likeUserId;
            if (PageCacheManager.getInstance().getPage(3, likeUserId, null, null) != null
                    && PageCacheManager.getInstance().getPage(3, likeUserId, null, null).getItems().contains(model)) {
                UgcUtils.preloadModel(model);
                Navigation.openDetailForUser(rootView.getContext(), 3, PageCacheManager.getInstance().getPage(3, likeUserId, null, null).getItems().indexOf(model), likeUserId);
            }
        }
        // Logged after any navigation, including when no cached page held the model.
        reportClick(model);
    }

    /**
     * 埋点Exposure
     */
    private void onExposed(Model model) {
        reportExposure(model);
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        ImageLoader.cancel(coverTarget);
        coverTarget = null;
        // The exposure listener is cleared only when both the model and its expose info exist.
        if (model != null && model.getExposeInfo() != null) {
            model.getExposeInfo().exposeListener = null;
        }
    }

    @Override
    protected void startLoading() {
        super.startLoading();
        // Paired with removeListener in stopLoading. Without it the observer keeps this holder and
        // updates views it no longer owns.
        VideoStateObserver.getInstance().addListener(this);
    }

    @Override
    protected void stopLoading() {
        super.stopLoading();
        VideoStateObserver.getInstance().removeListener(this);
    }

    private void loadCover(final Model model, VideoDetail videoDetail) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_video_cover);
        GradientDrawable placeholder = new PlayButtonDrawable();
        // The fill color comes from UgcUtils by the model's position, and the same drawable also
        // serves as the error image.
        placeholder.setColor(rootView.getContext().getResources().getColor(UgcUtils.getCoverColor(model.getPosition())));
        coverTarget = Glide.with(imageView).asBitmap().transition(ImageLoader.defaultOptions()).load(videoDetail.imageCover == null ? null : videoDetail.imageCover.url)
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(placeholder).error(placeholder)).listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                // Returning false in both callbacks lets Glide go on to put the bitmap or the
                // error drawable into the view.
                coverTarget = null;
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object loadModel, Target target, DataSource dataSource, boolean b) {
                return onBitmapReady((Bitmap) resource, loadModel, target, dataSource, b);
            }

            public boolean onBitmapReady(Bitmap resource, Object loadModel, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                coverTarget = null;
                // The exposure info is marked as having its image loaded only once the bitmap is
                // ready.
                model.getExposeInfo().setResLoaded(true);
                return false;
            }
        }).into(imageView);
    }

    /**
     * 动态设置高度为屏幕宽度的1/3
     */
    private void adjustHeight() {
        // Integer division: a 1080-pixel-wide screen gives cards 360 pixels high.
        int height = ActivityUtils.getScreenWidth(rootView.getContext()) / 3;
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rootView.setLayoutParams(layout);
    }

    private void reportClick(Model model) {
        if (model != null) {
            ClickLogInfo info = new ClickLogInfo();
            info.setItemType("video");
            info.setType(clickType(model));
            info.setParams(buildLogParams(model));
            LogDispatcher.logClick(info);
        }
    }

    private String clickType(Model model) {
        // The report type LIKE_VIDEO always gives like. Otherwise another user's video gives
        // content, and the signed-in user's own video, or one with no user detail, gives create.
        String click = model.getUserDetail() == null || CurrentUserUtils.isCurrentUserId(model.getUserDetail().uid) ? "create" : "content";
        return model.getReportType().equals("LIKE_VIDEO") ? "like"
                : click;
    }


    private void reportExposure(Model model) {
        if (model != null) {
            ExposureLogInfo info = new ExposureLogInfo();
            info.setItemType("video");
            info.setType(clickType(model));
            info.setParams(buildLogParams(model));
            LogDispatcher.logExposure(info);
        }
    }

    private Map<String, String> buildLogParams(Model model) {
        Map<String, String> params = new HashMap<>();
        if (model != null) {
            if (model.getVideoDetail() != null) {
                params.put("video_id", model.getVideoDetail().getId());
                params.put("video_title", model.getVideoDetail().getTitle());
            }
            if (model.getUserDetail() != null) {
                params.put("avatar_id", model.getUserDetail().uid);
                params.put("avatar_title", model.getUserDetail().username);
            }
            // feed_pos, request_id and card_type are added even when the video and user details
            // are missing.
            params.put("feed_pos", String.valueOf(model.getExposeInfo().getPosition()));
            params.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
            params.put("card_type", model.getReportType());
        }
        return params;
    }

    @Override
    protected void refreshDetailView() {
        bindDetail();
    }

    private void bindDetail() {
        Model model = getModel();
        String uid = model == null ? null : model.getUserDetail() == null ? null : model.getUserDetail().uid;
        VideoDetail videoDetail = model == null ? null : model.getVideoDetail();
        if (videoDetail != null) {
            // featuredStatus 1 shows the tag; any other value hides it.
            ViewUtils.setChildVisibility(rootView, R.id.tv_feature_tag, videoDetail.featuredStatus == 1 ? View.VISIBLE : View.GONE);
            updatePrivateBadge(videoDetail.privateStatus);
        }

        // The view count is shown only for the signed-in user's own videos; otherwise the whole
        // views row is hidden.
        if (model != null && CurrentUserUtils.isCurrentUserId(uid) && videoDetail != null) {
            rootView.findViewById(R.id.ll_views_info).setVisibility(View.VISIBLE);

            ViewUtils.setChildText(rootView, R.id.tv_video_views, String.valueOf(videoDetail.getVvCount()));
        } else {
            rootView.findViewById(R.id.ll_views_info).setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoStateChanged(String videoId, VideoState videoState) {
        VideoDetail videoDetail = model == null ? null : model.getVideoDetail();
        String cardId = videoDetail == null ? null : videoDetail.getId();
        // Events for other videos, or for a card whose video has no id, leave the card unchanged.
        if (TextUtils.isEmpty(cardId) || !cardId.equals(videoId)) {
            return;
        }

        updatePrivateBadge(videoState.getState());
    }

    private void updatePrivateBadge(String videoStatus) {
        String templateType = model == null ? null : model.getTemplateType();
        // Only USER_VIDEO cards show the badge; liked videos and retagged PERSONAL_VIDEO cards
        // keep it hidden whatever the status.
        if ("USER_VIDEO".equals(templateType) && VideoState.isPrivateState(videoStatus)) {
            ViewUtils.setChildVisibility(rootView, R.id.iv_video_private, View.VISIBLE);
        } else {
            ViewUtils.setChildVisibility(rootView, R.id.iv_video_private, View.GONE);
        }
    }
}
