/*
 * Binds the draft card at the top of a profile feed: it sizes the card to a third of the screen
 * width, shows a thumbnail for the newest draft and opens the draft list screen on a tap. The
 * thumbnail is requested from its URL, then replaced by a bitmap from BitmapCache when one is
 * cached. Otherwise it is read from the cover file or extracted from the local video, and an
 * extracted bitmap is cached for the next bind. The pending request is kept in coverTarget so
 * onUnbind can cancel it.
 */
package com.calbenor.android.ui.ugc.userinfo.holder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ali.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.card.BasePresenter;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.activity.VideoDraftActivity;
import com.calbenor.android.ui.ugc.BitmapCache;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;

/**
 * 草稿箱Holder，用于个人主页
 */
public class DraftCardHolder extends BasePresenter {
    private static final String logTag = "b";

    private ImageView thumbView;
    private View rootView;
    private Target<Bitmap> coverTarget;

    @Override
    protected void onBind(final Model model) {

        rootView = getView();
        adjustHeight();

        bindThumbnail(model);

        // Debounced so rapid taps on the thumbnail don't open the draft screen several times.
        ViewUtils.setChildClickListenerDebounced(rootView, R.id.ugc_gallery_video_thumbnail, (clicked) -> onThumbClicked(clicked));
    }

    private void onThumbClicked(View clicked) {
        Intent intent = new Intent(rootView.getContext(), VideoDraftActivity.class);
        rootView.getContext().startActivity(intent);
        // The click is logged with feed_pos 1, the fixed position the draft entry takes at the
        // front of the feed.
        reportDraftClick();
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        ImageLoader.cancel(coverTarget);
        coverTarget = null;
    }

    private void bindThumbnail(Model model) {
        thumbView = (ImageView) rootView.findViewById(R.id.ugc_gallery_video_thumbnail);
        if (!CollectionUtils.isEmpty(model.getEntity().sub_entity)) {
            List<Entity> items = model.getEntity().sub_entity;
            // Takes the last child, the same draft whose local path DraftVideoInjector stored in
            // CustomInfo, so the file fallback below reads the matching video.
            Entity entity = items.get(items.size() - 1);
            if (entity != null && entity.videoDetail != null) {
                VideoDetail detail = entity.videoDetail;
                // 保存coverTarget引用，解绑时取消加载
                coverTarget = Glide.with(thumbView).asBitmap().load(detail.imageCover.url).transition(ImageLoader.defaultOptions()).into(thumbView);
                // The key joins cover URL and creation time and is reduced to the decimal text of
                // its String hash code, so the same URL saved at another time maps to a different
                // cache entry.
                String cacheKey = detail.imageCover.url + detail.createTime;
                String cacheUrl = String.valueOf(cacheKey.hashCode());
                Bitmap cachedBitmap = BitmapCache.getCachedBitmap(cacheUrl);
                // A recycled bitmap can't be drawn, so it is treated as a cache miss.
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    try {
                        thumbView.setImageDrawable(new BitmapDrawable(cachedBitmap));
                    } catch (Exception e) {
                        // If wrapping the bitmap in a drawable throws, the bitmap is set directly
                        // and the error is logged.
                        thumbView.setImageBitmap(cachedBitmap);
                        DebugLog.error(logTag, e.toString());
                    }
                } else {
                    // Without CustomInfo there is no local path to extract from, and the view
                    // keeps whatever the URL request loads.
                    if (model.getCustomInfo() != null) {
                        loadCoverFromFile(model.getCustomInfo().videoLocalPath, detail.imageCover.url, cacheUrl);
                    }
                }
                ViewUtils.setChildText(rootView, R.id.ugc_gallery_video_text, rootView.getContext().getString(com.calbenor.base.R.string.me_page_draft));
            }
        }
    }

    private void adjustHeight() {
        // Integer division, e.g. a 1080-pixel-wide screen gives a 360-pixel-high card.
        int height = ActivityUtils.getScreenWidth(rootView.getContext()) / 3;
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rootView.setLayoutParams(layout);
    }

    private void reportDraftClick() {
        ClickLogInfo info = new ClickLogInfo();
        info.setType("content");
        info.setItemType("draft");
        info.putParam("feed_pos", "1");
        LogDispatcher.logClick(info);
    }

    private void loadCoverFromFile(String originPath, String bgPath, final String cacheUrl) {
        // A cover image that exists on disk is decoded and shown directly; this path does not
        // write to BitmapCache.
        if (bgPath != null && FileUtil.exists(bgPath)) {
            try {
                Bitmap bgMap = BitmapFactory.decodeFile(bgPath);
                thumbView.setImageDrawable(new BitmapDrawable(bgMap));
                return;
            } catch (Exception e) {
                DebugLog.error(logTag, e.toString());
                // 继续通过RecordDraftImpl提取封面
            }
        }
        // Reached when the cover file is missing or fails to decode; the cover is then taken from
        // the video at originPath.
        RecordDraftImpl.getInstance().extractCover(originPath, bgPath, false, new RecordDraftImpl.getCoverCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // The bitmap is set through post so it runs on the view's UI thread, while caching
                // under cacheUrl happens at once, so the next bind finds it in the cache.
                thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(bitmap);
                    }
                });
                BitmapCache.cacheBitmap(cacheUrl, bitmap);
            }

            @Override
            public void onFail() {
            }
        });
    }
}
