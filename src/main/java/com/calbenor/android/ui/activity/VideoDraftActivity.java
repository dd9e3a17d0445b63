/*
 * Shows the saved video drafts in a grid. Tapping one continues recording or editing it, and when
 * none are left a blank view can start a new recording. Each onResume, and each local delete
 * broadcast, runs loadDrafts. That method drops drafts whose video file is gone, then either fills
 * GalleryAdapter or switches to the blank view. A cover comes from BitmapCache, from a saved cover
 * image, or from an asynchronous extraction, which is drawn only if the row still expects that
 * key. Draft screens are started with request code 1, and onActivityResult closes this screen for
 * some of their results.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.ali.android.record.utils.ActivityNavigator;
import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseActivity;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.ugc.BitmapCache;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The same exit click is logged from three places: the header back button, a finished parallax
 * slide, and the system back key.
 */
public class VideoDraftActivity extends BaseActivity {

    /**
     * Always this activity. Listeners and the adapter use it as a Context, and the grid click
     * handler casts it back to Activity.
     */
    private Context activityContext;
    /**
     * Created on the first non-empty load and reused afterwards. An empty load hides the grid but
     * leaves the adapter's old rows in place.
     */
    private GalleryAdapter galleryAdapter;
    private GridView gridView;

    //图片显示
    private View blankContainer;
    private ImageView blankBackground;
    private TextView blankText;
    private View blankButton;
    private HeaderView headerView;

    //接收删除视频
    private BroadcastReceiver draftReceiver;
    /**
     * Set together with draftReceiver in registerDraftReceiver and cleared in
     * unregisterDraftReceiver. Null means no receiver is registered.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_draft_video_board);

        activityContext = this;
        gridView = (GridView) findViewById(R.id.ugc_draft_gallery_media);

        blankContainer = findViewById(R.id.ugc_draft_blank_container);
        blankBackground = (ImageView) findViewById(R.id.ugc_draft_blank_bg);
        blankText = (TextView) findViewById(R.id.ugc_draft_blank_text);
        blankButton = findViewById(R.id.ugc_draft_blank_btn);

        initHeaderView();

        // With a parallax-back layout, finishing the swipe gesture logs the same exit click as the
        // back button. Without one, no slide callback is set.
        ParallaxBackLayout mParallaxBackLayout = ParallaxBackHelper.getParallaxBackLayout(this, true);
        if (mParallaxBackLayout != null) {
            mParallaxBackLayout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onSlideFinish() {
                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setAction("exit");
                    clickLogInfo.setPosition("top");
                    LogDispatcher.logClick(clickLogInfo);
                }

                @Override
                public void onPositionChanged(float v) {
                }

                @Override
                public void onStateChanged(int i) {
                }
            });
        }
        // Registered in onCreate and removed in onDestroy, so delete broadcasts still reload the
        // list while the screen is paused or stopped.
        registerDraftReceiver();
    }

    private void registerDraftReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        // Only this action is filtered. Each such broadcast reloads the whole draft list through
        // MyBroadcastReceiver.
        filter.addAction("action_delete_draft_video");
        draftReceiver = new MyBroadcastReceiver();
        localBroadcastManager.registerReceiver(draftReceiver, filter);
    }

    private void unregisterDraftReceiver(){
        // The null check makes a second call, or a call before registration, do nothing. Clearing
        // both fields marks the receiver as gone.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(draftReceiver);
            draftReceiver = null;
            localBroadcastManager = null;
        }
    }

    private void initHeaderView() {
        headerView = (HeaderView) findViewById(R.id.ugc_draft_titlebar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickLogInfo clickLogInfo = new ClickLogInfo();
                clickLogInfo.setAction("exit");
                clickLogInfo.setPosition("top");
                LogDispatcher.logClick(clickLogInfo);
                // Uses closeActivity instead of plain finish, so the main activity is launched
                // when this screen is the task root.
                closeActivity();
            }
        });
        headerView.setTitle(getString(com.calbenor.base.R.string.me_page_draft));
    }

    @Override
    public void onBackPressed() {
        // The exit click is logged after super.onBackPressed returns, still within the same call.
        super.onBackPressed();

        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setAction("exit");
        clickLogInfo.setPosition("top");
        LogDispatcher.logClick(clickLogInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up drafts added, edited or removed while another screen
        // was in front. This page view pairs with the logPageEnd call in onPause.
        LogDispatcher.logPageView("mydraft");
        loadDrafts();
    }

    private void loadDrafts() {
        List<DraftVideoInfo> validDrafts = new ArrayList<>();
        List<DraftVideoInfo> allDrafts = RecordDraftImpl.getInstance().getDrafts();
        if (allDrafts != null) {
            // Walks backwards so allDrafts.remove(i) does not shift entries not yet visited. As a
            // result validDrafts comes out reversed: for [A, B, C] with B's file missing, it is
            // [C, A].
            for(int i = allDrafts.size() -1; i >= 0 ;i--) {
                DraftVideoInfo info = allDrafts.get(i);
                if (!FileUtil.exists(info.path)) {
                    // A draft whose video file no longer exists is removed from the list getDrafts
                    // returned and is not shown.
                    allDrafts.remove(i);
                    continue;
                }
                validDrafts.add(info);
            }
        }

        // A null or fully stale draft list ends in the blank view. Any existing adapter keeps its
        // previous rows behind the hidden grid.
        if (FP.empty(validDrafts)) {
            showEmptyView();
            return;
        }
        gridView.setVisibility(View.VISIBLE);
        blankContainer.setVisibility(View.GONE);
        // validDrafts is a new list on every call, and the adapter copies it, so later changes to
        // one do not reach the other.
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryAdapter(activityContext, validDrafts);
            gridView.setAdapter(galleryAdapter);
        } else {
            galleryAdapter.updateDatas(validDrafts);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("mydraft");
        LogDispatcher.logPageEnd(pvLogInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterDraftReceiver();
    }

    private void showEmptyView() {
        gridView.setVisibility(View.GONE);
        blankContainer.setVisibility(View.VISIBLE);
        // Setting the drawable can throw OutOfMemoryError. Catching it lets the blank view still
        // appear, though the text is then skipped too, since both calls share the try.
        try {
            blankBackground.setImageResource(R.drawable.bg_load_empty);
            blankText.setText(getString(com.calbenor.base.R.string.ugc_draft_no_video));
        } catch (OutOfMemoryError e) {
            // 内存不足时不显示空白页图片
        }
        // The record button gets a listener only when isCodecSupported returns true. Otherwise
        // this method sets no click handler on it.
        if (UgcUtils.isCodecSupported()) {
            blankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityContext, VideoRecordActivity.class);
                    startActivity(intent);

                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setAction("record");
                    clickLogInfo.setPosition("pop");
                    LogDispatcher.logClick(clickLogInfo);
                }
            });
        }
    }

    /**
     * Holds its own copy of the drafts, so the list passed in can change without affecting the
     * grid until updateDatas is called.
     */
    private class GalleryAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<DraftVideoInfo> mDatas;

        public GalleryAdapter(Context context, List<DraftVideoInfo> datas) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mDatas = new ArrayList<>();
            if (datas != null) {
                mDatas.addAll(datas);
            }
        }

        /**
         * Unlike the constructor, this has no null check, so datas must be non-null, as it is from
         * loadDrafts.
         */
        private void updateDatas(List<DraftVideoInfo> datas) {
            mDatas.clear();
            mDatas.addAll(datas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VideoViewHolder holder;
            // A new view gets a VideoViewHolder stored as its tag, and a recycled view reuses the
            // holder from its tag instead of looking up child views again.
            if (convertView == null) {
                convertView = mInflater.inflate(com.ali.android.R.layout.ugc_draft_video_item, null);
                holder = new VideoViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }
            final DraftVideoInfo draft = (DraftVideoInfo) getItem(position);
            // Each bind first resets the edit icon, thumbnail and coverKey, because a recycled
            // view still carries the previous draft's cover and key.
            holder.editIcon.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.image_default_video);
            holder.coverKey = null;
            // A draft without a path keeps the default thumbnail and a null coverKey, so no
            // pending cover can be applied to it.
            if (draft != null && draft.path != null) {
                //用视频路径和封面时间组合成缓存key
                String key = "" + (draft.path + draft.imageTime).hashCode();
                // The key is the decimal hash of the path followed by imageTime. For example, path
                // /a.mp4 with imageTime 500 hashes the string /a.mp4500, so picking another cover
                // time gives another cache entry.
                holder.coverKey = key;
                Bitmap bitmap = BitmapCache.getCachedBitmap(key);
                // A recycled bitmap cannot be drawn, so it counts as a cache miss and the cover is
                // loaded again.
                if (bitmap == null || bitmap.isRecycled()) {
                    loadCover(holder, draft.path, draft.imagePath, draft.imageTime, key);
                } else {
                    holder.thumbnail.setImageBitmap(bitmap);
                }
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Duration is in milliseconds. 2500 opens recording again, while 3000 or more
                    // opens the editor, and so does 0.
                    if ((draft.duration != 0) && (draft.duration < 3 * 1000)){//小于3秒跳转到拍摄界面
                        ActivityNavigator.startVideoRecord((Activity)mContext, draft, 1);
                    } else {
                        ActivityNavigator.startDraftEdit((Activity)mContext, draft, "draft", 1);
                    }
                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setAction("draft");
                    clickLogInfo.setPosition("content");
                    // Request code 1 passed above is the one onActivityResult checks. The id is
                    // logged as a string built from draft.id.
                    clickLogInfo.putParam("video_id", ""+draft.id);
                    clickLogInfo.putParam("video_title", draft.title);
                    // feed_pos is 1-based, so the first cell logs 1.
                    clickLogInfo.putParam("feed_pos", String.valueOf(position + 1));
                    LogDispatcher.logClick(clickLogInfo);

                }
            });
            return convertView;
        }
    }

    /**
     * coverKey records which cover the row currently expects. Extracted covers compare against it
     * before drawing.
     */
    private class VideoViewHolder {
        public ImageView thumbnail;
        public View editIcon;
        public String coverKey;

        public VideoViewHolder(View convertView) {
            thumbnail = (ImageView) convertView.findViewById(com.ali.android.R.id.ugc_gallery_video_thumbnail);
            editIcon = convertView.findViewById(com.ali.android.R.id.ugc_gallery_video_edit);
        }
    }

    /**
     * A readable saved cover image is bound directly through ImageBinder and is not put in
     * BitmapCache. Only covers extracted from the video are cached.
     */
    private void loadCover(final VideoViewHolder viewHolder, String path, String imagePath, long imageTime, final String key) {
        if (imagePath != null && FileUtil.isValidFile(imagePath)) {
            ImageBinder.loadWithResPlaceholder(viewHolder.thumbnail, imagePath, R.drawable.image_default_video);
            return;
        }
        // The success result is passed through runOnUiThread before the view is touched. On
        // failure nothing changes, so the row keeps the default thumbnail.
        RecordDraftImpl.getInstance().extractCover(path, imagePath, false, new RecordDraftImpl.getCoverCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                runOnUiThread(() -> setCover(viewHolder, bitmap, key));
            }

            @Override
            public void onFail() {
            }

            private void setCover(VideoViewHolder viewHolder, Bitmap bitmap, String key) {
                // By the time extraction finishes, the holder may be bound to another draft. The
                // key check keeps the wrong cover off the row, while the bitmap is still cached
                // under its own key for the next bind of its draft.
                if (key.equals(viewHolder.coverKey)) {
                    viewHolder.thumbnail.setImageBitmap(bitmap);
                }
                BitmapCache.cacheBitmap(key, bitmap);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one passed to startVideoRecord and startDraftEdit in the grid
        // click handler. For result codes 7, 8 or 9 from that screen, this one closes as well.
        if ((requestCode == 1) && (
                (resultCode == 7)||
                        (resultCode == 8) ||
                        (resultCode == 9))) {
            closeActivity();
        }
    }

    private void closeActivity() {
        finish();
        // When this activity is the root of its task, the main activity is launched after finish
        // so the task is not left without a screen.
        if (this.isTaskRoot()) {
            ActivityNavigator.launchMainActivity(this);
        }
    }

    final class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast rebuilds the list from RecordDraftImpl; the intent's
            // contents are not read.
            loadDrafts();
        }
    }
}
