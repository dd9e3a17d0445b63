/*
 * Festival-style topic template: adapt stores the model, shows the cover container, lets the
 * description run to 20 lines, shows the shoot-button tip per hashtag until it has been dismissed,
 * and loads the cover image with Glide. Scrolling slides the cover up and fades it out. Tapping
 * record hides the tip and saves in shared preferences that it was seen. adapt must run first,
 * because onRecordViewClick reads the stored model and the guideShown flag that adapt sets.
 */
package com.calbenor.android.ui.ugc.topic.template;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.calbenor.android.ui.ugc.topic.TopicModel;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

public class TopicFestivalTemplate implements ITopicTemplate {

    private TopicModel topicInfo;
    /**
     * Set only when adapt actually displays the tip; it gates onRecordViewClick so the seen flag
     * is written only for a tip that was shown.
     */
    private boolean guideShown;

    @Override
    public void adapt(Activity activity, TopicModel model) {
        if (activity == null || model == null) {
            return;
        }
        topicInfo = model;
        try {
            View coverContainer = activity.findViewById(R.id.fl_topic_cover);
            if (coverContainer != null) {
                coverContainer.setVisibility(View.VISIBLE);
            }
            TextView topicDesc = activity.findViewById(R.id.topic_desc);
            if (topicDesc != null) {
                topicDesc.setMaxLines(20);
            }
            // Per-hashtag preference key; it becomes true after a record tap while the tip is
            // visible, and from then on the tip stays hidden for that hashtag.
            boolean isShowShootGuide = SharedPrefsUtils.getBoolean("topic_shoot_btn_tips_showed_" + topicInfo.getHashTagId(), false);
            String tipsStr = topicInfo.getShootButtonTip();
            if (!isShowShootGuide && !TextUtils.isEmpty(tipsStr)) {
                TextView tipsView = activity.findViewById(R.id.tv_record_magic_guide);
                if (tipsView != null) {
                    guideShown = true;
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText(tipsStr);
                }
            }

            ImageView coverImgView = activity.findViewById(R.id.iv_topic_cover);
            String imgUrl = topicInfo.getCoverImgUrl();
            if (coverImgView != null && !TextUtils.isEmpty(imgUrl)) {
                DebugLog.debug("Topic-festival", "Glide开始加载活动图片");
                Glide.with(coverImgView)
                        .asBitmap()
                        .transition(ImageLoader.getDefaultOptions())
                        .load(imgUrl)
                        .into(coverImgView);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 根据滚动，平移背景图
     */
    @Override
    public void onVideoContentScroll(Activity activity, int scrollY, int scrollRange) {
        // Guards the division below, since a zero range would yield infinity or NaN.
        if (activity == null || scrollRange == 0) {
            return;
        }
        try {
            // Clamped ratio: scrollY 150 of range 300 gives 0.5, so the cover moves up 40% of its
            // height and its alpha is 0.5; overscroll or negative values stay within 0..1.
            float percent = Math.max(0.0F, Math.min(scrollY * 1.0f / scrollRange, 1.0f));

            FrameLayout coverContainer = activity.findViewById(R.id.fl_topic_cover);
            if (coverContainer != null) {
                coverContainer.setTranslationY(-coverContainer.getHeight() * percent * 0.8f);
                coverContainer.setAlpha(1 - percent);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onRecordViewClick(Activity activity) {
        if (activity == null || !guideShown) {
            return;
        }
        SharedPrefsUtils.putBoolean("topic_shoot_btn_tips_showed_" + topicInfo.getHashTagId(), true);

        TextView tipsView = activity.findViewById(R.id.tv_record_magic_guide);
        if (tipsView != null) {
            tipsView.setVisibility(View.GONE);
        }
    }

}
