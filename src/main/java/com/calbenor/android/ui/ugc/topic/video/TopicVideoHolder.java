/*
 * Binds one topic video grid cell: it sizes the cell to a third of the screen width at a fixed
 * aspect, loads the cover with a tinted play-button placeholder, shows either a subscript or a
 * featured tag, and wires click and exposure logging. The pending Glide target is kept so onUnbind
 * can cancel a load still in flight, and the listener clears it once the load ends. A click looks
 * up the cached hashtag page to find the item's index before opening the detail screen. Click and
 * exposure logs share one parameter map built from the model and the session-wide topic state.
 */
package com.calbenor.android.ui.ugc.topic.video;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.base.basefragment.card.BasePresenter;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.topic.TopicSession;
import com.calbenor.android.ui.widgets.PlayButtonDrawable;
import com.calbenor.android.ui.widgets.round.RoundTextView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class TopicVideoHolder extends BasePresenter {
    private View rootView;
    private RoundTextView subscriptView;
    private TextView featuredTagView;
    /**
     * Non-null only while the cover request is in flight; cleared by the listener or by onUnbind.
     */
    private Target<Bitmap> coverTarget;

    @Override
    protected void onBind(final Model model) {
        rootView = getView();

        // Runs before the null check, so every cell gets a fixed height even when it has no video
        // detail.
        applyCoverSize();

        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail != null) {
            subscriptView = rootView.findViewById(R.id.video_subscript);
            final ImageView coverView = rootView.findViewById(R.id.iv_video_cover);
            featuredTagView = rootView.findViewById(R.id.tv_feature_tag);

            GradientDrawable placeHolder = new PlayButtonDrawable();
            // The placeholder tint is chosen from the item's position, and the same drawable also
            // serves as the error image.
            placeHolder.setColor(rootView.getContext().getResources().getColor(UgcUtils.getCoverColor(model.getPosition())));
            coverTarget = Glide.with(coverView)
                    .asBitmap()
                    .transition(ImageLoader.getDefaultOptions())
                    .load(videoDetail.imageCover == null ? null : videoDetail.imageCover.url)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(placeHolder).error(placeHolder))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object loadModel, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            coverTarget = null;
                            // Marks the resource as loaded for exposure tracking; returning false
                            // lets Glide still set the bitmap into the view.
                            model.getExposeInfo().setResLoaded(true);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object loadModel, Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            coverTarget = null;
                            return false;
                        }
                    })
                    .into(coverView);

            ViewUtils.setChildClickListener(rootView, R.id.rl_root, view -> onItemClick(model, view));
            bindSubscript(videoDetail.subscript, videoDetail.featuredStatus);
        }

        // Assigned even without video detail, so exposure still logs; in that case the map holds
        // only the hashtag fields.
        model.getExposeInfo().exposeListener = () -> onExposure(model);
    }

    private void onItemClick(Model model, View clickView) {
        int hashTagType;
        String hashTagId;
        // Without custom info, the cached page lookup falls back to type 4 with no hashtag id.
        if (model.getCustomInfo() != null) {
            hashTagType = model.getCustomInfo().hashTagType;
            hashTagId = model.getCustomInfo().hashTagId;
        } else {
            hashTagType = 4;
            hashTagId = null;
        }

        PagedListPage listPage = PageCacheManager.getInstance().getPage(hashTagType, null, hashTagId, null);
        // If no page is cached for this hashtag, nothing happens, not even logging.
        if (listPage != null) {
            UgcUtils.preloadModel(model);
            // indexOf relies on Model equality and returns -1 if the model is no longer among the
            // page's items.
            Navigation.openDetailForHashtag(rootView.getContext(), hashTagType, listPage.getItems().indexOf(model), hashTagId);

            logClick(model);
        }
    }

    private void onExposure(Model model) {
        logExposure(model);
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        // Passes the in-flight cover target, or null once the load has finished, to
        // ImageLoader.cancel.
        ImageLoader.cancel(coverTarget);
        coverTarget = null;
    }

    private void applyCoverSize() {
        // 间距
        int margin = ScreenUtils.dpToPx(1.0F);

        // Three columns across the screen with two 1dp gaps: for width 1080 and margin 3, (1080 -
        // 6) / 3 = 358 px wide, and 358 / 0.74375 gives 481 px high.
        int widthPx = (ScreenUtils.getDefaultWidth() - margin * 2) / 3;
        int heightPx = (int) (widthPx / 0.74375f);

        // Replaces the root's layout params outright, so the new params carry no margins.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        rootView.setLayoutParams(layoutParams);
    }

    private void bindSubscript(String subscript, int featuredStatus) {
        // A subscript and the featured tag never show together; the tag appears only when there is
        // no subscript and featuredStatus is 1.
        if (TextUtils.isEmpty(subscript)) {
            subscriptView.setVisibility(View.GONE);
            featuredTagView.setVisibility(featuredStatus == 1 ? View.VISIBLE : View.GONE);
        } else {
            subscriptView.setVisibility(View.VISIBLE);
            subscriptView.setText(subscript.replace("#", ""));
            featuredTagView.setVisibility(View.GONE);
        }
    }

    private void logClick(Model model) {
        // 模块为视频时，标签为new或hot
        String tabTag = TopicSession.getTabIndex() == 1 ? "new" : "hot";

        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setClickItem("video");
        logInfo.setClickTag(tabTag);
        logInfo.putClickParams(buildLogParams(model));
        LogDispatcher.logClick(logInfo);
    }

    private void logExposure(Model model) {
        // 模块为视频时，标签为new或hot
        String tabTag = TopicSession.getTabIndex() == 1 ? "new" : "hot";

        ExposureLogInfo logInfo = new ExposureLogInfo();
        logInfo.setExposureItem("video");
        logInfo.setExposureTag(tabTag);
        logInfo.putExposureParams(buildLogParams(model));
        LogDispatcher.logExposure(logInfo);
    }

    private Map<String, String> buildLogParams(Model model) {
        Map<String, String> logParams = new HashMap<>();
        // Video fields are added only when detail exists, while hashtag id and name are always set
        // from the session.
        if (model != null && model.getVideoDetail() != null) {
            logParams.put("video_id", model.getVideoDetail().getId());
            logParams.put("video_title", model.getVideoDetail().getTitle());
            logParams.put("hashtag_type", TopicSession.getHashTagType());
            logParams.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
            logParams.put("feed_pos", String.valueOf(model.getExposeInfo().getPosition()));
            logParams.put("card_type", model.getReportType());
        }
        logParams.put("hashtag_id", TopicSession.getHashTagId());
        logParams.put("hashtag_name", TopicSession.getTopicTitle());
        return logParams;
    }
}
